package com.gartador.stocktrader.ui.entity;

/**
 * One member of a company's management: name, position and the date of appointment, as text with
 * "--" until set.
 */
public class Management extends Entity {
	private String name = "--";
	private String position = "--";
	private String since = "--";

	public String getName() {
		return name;
	}
	public String getPosition() {
		return position;
	}
	public String getSince() {
		return since;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public void setSince(String since) {
		this.since = since;
	}
}
