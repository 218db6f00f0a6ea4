/*
 * Holds one time-and-sales row as display strings plus a colour. setBa turns a one-letter side
 * code (B, S or X) into a readable label and picks the row colour from the app's resources.
 */
package com.gartador.stocktrader.ui.entity;

import app.core.WatchListItem;

import sg.com.utrade.androidapp.R;

public class TimeAndSale
	extends Entity
{
	private String time;
	private String price;
	private String vol;
	private String ba;
	private String tradeSize;
	private int color;
	
	/**
	 * The default colour is looked up through the WatchListItem singleton's application context,
	 * so that context must already exist when a row is created.
	 */
	public TimeAndSale() {
		time = "--";
		price = "--";
		vol = "--";
		ba = "--";
		tradeSize = "--";
		color = WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color0);
	}

	public String getBa() {
		return ba;
	}

	public int getColor() {
		return color;
	}

	public String getPrice() {
		return price;
	}

	public String getTime() {
		return time;
	}
	
	public String getTradeSize() {
		return tradeSize;
	}

	public String getVol() {
		return vol;
	}
	
	/**
	 * Call setTime first: the X cases compare the first five characters of time, and with the
	 * default "--" the length check fails and the raw code is kept. For example, X at "08:59:30"
	 * becomes "Pre-open Trade", while X at "09:00:00" stays "X". B maps to colorDown and S to
	 * colorUp; every other case resets the colour to color0. The argument must not be null.
	 */
	public void setBa(String ba) {
		if(ba.equals("B")) {
			this.ba = "Sold To Buyer";
			color = WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorDown);
		}
		else if(ba.equals("S")) {
			this.ba = "Bought From Seller";
			color = WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorUp);
		}
		else if(ba.equals("X") && time.length() >= 5 && time.substring(0, 5).equals("08:59")) {
			this.ba = "Pre-open Trade";
			color = WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color0);
		}
		else if(ba.equals("X") && time.length() >= 5 && time.substring(0, 5).equals("17:05")) {
			this.ba = "Pre-close Trade";
			color = WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color0);
		}
		else {
			this.ba = ba;
			color = WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color0);
		}
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTradeSize(String tradeSize) {
		this.tradeSize = tradeSize;
	}
	
	public void setVol(String vol) {
		this.vol = vol;
	}
}
