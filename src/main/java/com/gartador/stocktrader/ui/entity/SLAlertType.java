/*
 * Holds one alert entry: a description and id, an alert sequence number, a category description
 * and sequence number, and a status flag.
 */
package com.gartador.stocktrader.ui.entity;

public class SLAlertType extends Entity {
	private String alertDescription = "";
	/**
	 * -99 is what getAlertSeq and getCategorySeq return until their setters run, and the setters
	 * accept any int.
	 */
	private int alertSeq = -99;
	private String categoryDescription = "";
	private int categorySeq = -99;
	private String alertId = "";
	/**
	 * Boxed Boolean, so setStatus(null) is accepted and getStatus can then return null; a caller
	 * that unboxes it to boolean would get NullPointerException.
	 */
	private Boolean status = false;
	public String getAlertDescription() {
		return alertDescription;
	}

	public String getAlertId() {
		return alertId;
	}

	public int getAlertSeq() {
		return alertSeq;
	}

	public String getCategoryDescription() {
		return categoryDescription;
	}

	public int getCategorySeq() {
		return categorySeq;
	}

	public Boolean getStatus() {
		return status;
	}

	public void setAlertDescription(String alertDescription) {
		this.alertDescription = alertDescription;
	}

	public void setAlertId(String alertId) {
		this.alertId = alertId;
	}

	public void setAlertSeq(int alertSeq) {
		this.alertSeq = alertSeq;
	}

	public void setCategoryDescription(String categoryDescription) {
		this.categoryDescription = categoryDescription;
	}

	public void setCategorySeq(int categorySeq) {
		this.categorySeq = categorySeq;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

}
