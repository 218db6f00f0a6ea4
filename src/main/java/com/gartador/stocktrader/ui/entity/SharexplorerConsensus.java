/*
 * Holds one consensus row as six text cells named for a scale and for current, one-, two- and
 * three-months-ago readings, each defaulting to "--".
 */
package com.gartador.stocktrader.ui.entity;

public class SharexplorerConsensus extends Entity {
	/**
	 * Despite its name, empty starts as "--" like the other cells, not as an empty string, and
	 * getEmpty returns that placeholder until setEmpty runs.
	 */
	private String empty = "--";
	private String linearScale = "--";
	private String current = "--";
	private String oneMonthAgo = "--";
	private String twoMonthAgo = "--";
	private String threeMonthAgo = "--";
	public String getCurrent() {
		return current;
	}
	public String getEmpty() {
		return empty;
	}
	public String getLinearScale() {
		return linearScale;
	}
	public String getOneMonthAgo() {
		return oneMonthAgo;
	}
	public String getThreeMonthAgo() {
		return threeMonthAgo;
	}
	public String getTwoMonthAgo() {
		return twoMonthAgo;
	}
	public void setCurrent(String current) {
		this.current = current;
	}
	public void setEmpty(String empty) {
		this.empty = empty;
	}
	public void setLinearScale(String linearScale) {
		this.linearScale = linearScale;
	}
	public void setOneMonthAgo(String oneMonthAgo) {
		this.oneMonthAgo = oneMonthAgo;
	}
	public void setThreeMonthAgo(String threeMonthAgo) {
		this.threeMonthAgo = threeMonthAgo;
	}
	public void setTwoMonthAgo(String twoMonthAgo) {
		this.twoMonthAgo = twoMonthAgo;
	}
}
