/*
 * Holds one row of a bid, ask and trade line as text, plus a display colour chosen from the row's
 * action. The colour is looked up in Android resources through the WatchListItem singleton's
 * application context, both when the row is built and on every setAction call, so that context
 * must be available before any QueueTrack is constructed.
 */
package com.gartador.stocktrader.ui.entity;

import app.core.WatchListItem;

import sg.com.utrade.androidapp.R;

public class QueueTrack extends Entity {
	private String time = "--";
	private String bidSize = "--";
	private String bidSizeQ = "--";
	private String bidPrice = "--";
	private String tradeVol = "--";
	private String tradePrice = "--";
	private String action = "--";
	private String askPrice = "--";
	private String askSize = "--";
	private String askSizeQ = "--";
	/**
	 * Starts as R.color.color0 and changes only through setAction, as there is no setter for it.
	 */
	private int color = WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color0); 
	
	public String getAction() {
		return action;
	}
	
	public String getAskPrice() {
		return askPrice;
	}

	public String getAskSize() {
		return askSize;
	}
	public String getAskSizeQ() {
		return askSizeQ;
	}
	public String getBidPrice() {
		return bidPrice;
	}
	public String getBidSize() {
		return bidSize;
	}	

	public String getBidSizeQ() {
		return bidSizeQ;
	}	
	public int getColor() {
		return color;
	}
	public String getTime() {
		return time;
	}
	public String getTradePrice() {
		return tradePrice;
	}
	public String getTradeVol() {
		return tradeVol;
	}
	/**
	 * Stores the action first, then maps it case-sensitively: "B" picks colorUp, "S" picks
	 * colorDown, and any other value, including "b" or "--", picks colorUnchanged. A null action
	 * throws NullPointerException at equals after the field has already been set.
	 */
	public void setAction(String action) {
		this.action = action;
		
		if (action.equals("B")) color=WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorUp);
		else if (action.equals("S")) color=WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorDown);
		else color=WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorUnchanged);
	}

	public void setAskPrice(String askPrice) {
		this.askPrice = askPrice;
	}
	public void setAskSize(String askSize) {
		this.askSize = askSize;
	}	
	public void setAskSizeQ(String askSizeQ) {
		this.askSizeQ = askSizeQ;
	}	
	public void setBidPrice(String bidPrice) {
		this.bidPrice = bidPrice;
	}
	public void setBidSize(String bidSize) {
		this.bidSize = bidSize;
	}	
	public void setBidSizeQ(String bidSizeQ) {
		this.bidSizeQ = bidSizeQ;
	}	
	public void setTime(String time) {
		this.time = time;
	}	
	public void setTradePrice(String tradePrice) {
		this.tradePrice = tradePrice;
	}
	public void setTradeVol(String tradeVol) {
		this.tradeVol = tradeVol;
	}
}
