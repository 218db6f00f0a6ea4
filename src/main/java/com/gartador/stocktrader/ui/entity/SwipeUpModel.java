package com.gartador.stocktrader.ui.entity;

/**
 * One option of the swipe-up sheet: its name (a message key until translated) and the page it
 * opens.
 */
public class SwipeUpModel {
	private String name;
	private String url;

	public SwipeUpModel(String name, String url) {
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}
}
