package com.gartador.stocktrader.ui.entity;

/**
 * One activity entry of an order: time, message, status and status code, all as text with "--"
 * until set.
 */
public class OrderSubDetail extends Entity {
	private String time = "--";
	private String message = "--";
	private String status = "--";
	private String statusCode = "--";

	public String getTime() {
		return time;
	}
	public String getMessage() {
		return message;
	}
	public String getStatus() {
		return status;
	}
	public String getStatusCode() {
		return statusCode;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
}
