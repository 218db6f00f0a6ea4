/*
 * Holds the sell side of a trade report detail as String fields: identifiers, per-trade sell
 * values and sell totals. Each field starts at "--" and changes only through its own setter.
 * Getters hand back the stored text unchanged, with no derived values.
 */
package com.gartador.stocktrader.ui.entity;

public class TradeReportDetailSell
	extends Entity
{
	private String account; 
	private String code;
	private String stock;
	private String mkt;
	private String currency;
	private String payment; 
	
	/**
	 * sellPrice, sellQty and grossSellAmt are stored independently, so the class never checks that
	 * the gross amount matches price times quantity.
	 */
	private String sell;
	private String sellDateTime;
	private String sellPrice;
	private String sellQty;
	private String grossSellAmt;
	
	/**
	 * The caller fills the three totals separately; nothing here adds the per-trade values into
	 * them.
	 */
	private String sellTotWap;
	private String sellTotqtydone;
	private String sellTotgrossamt;
	
	/**
	 * No field is null after construction, so getters return "--" for anything the caller never
	 * set.
	 */
	public TradeReportDetailSell() {
		account = "--";
		code = "--";
		stock = "--";
		mkt = "--";
		currency = "--";
		payment = "--";
		sell = "--";
		sellDateTime = "--";
		sellPrice = "--";
		sellQty = "--";
		grossSellAmt = "--";
		sellTotWap = "--";
		sellTotqtydone = "--";
		sellTotgrossamt = "--";
	}
	
	public String getAccount() {
		return account;
	}

	public String getCode() {
		return code;
	}

	public String getCurrency() {
		return currency;
	}

	public String getGrossSellAmt() {
		return grossSellAmt;
	}

	public String getMkt() {
		return mkt;
	}

	public String getPayment() {
		return payment;
	}

	public String getSell() {
		return sell;
	}

	public String getSellDateTime() {
		return sellDateTime;
	}

	public String getSellPrice() {
		return sellPrice;
	}

	public String getSellQty() {
		return sellQty;
	}

	public String getSellTotWap() {
		return sellTotWap;
	}

	public String getSellTotgrossamt() {
		return sellTotgrossamt;
	}

	public String getSellTotqtydone() {
		return sellTotqtydone;
	}

	public String getStock() {
		return stock;
	}

	/**
	 * Each setter replaces only its own field with the argument as given, with no trimming or
	 * validation. Passing "--" puts the placeholder back.
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setGrossSellAmt(String grossSellAmt) {
		this.grossSellAmt = grossSellAmt;
	}
	
	public void setMkt(String mkt) {
		this.mkt = mkt;
	}
	
	public void setPayment(String payment) {
		this.payment = payment;
	}
	
	public void setSell(String sell) {
		this.sell = sell;
	}
	
	public void setSellDateTime(String sellDateTime) {
		this.sellDateTime = sellDateTime;
	}
	
	public void setSellPrice(String sellPrice) {
		this.sellPrice = sellPrice;
	}
	
	public void setSellQty(String sellQty) {
		this.sellQty = sellQty;
	}
	
	public void setSellTotWap(String sellTotWap) {
		this.sellTotWap = sellTotWap;
	}
	
	public void setSellTotgrossamt(String sellTotgrossamt) {
		this.sellTotgrossamt = sellTotgrossamt;
	}
	
	public void setSellTotqtydone(String sellTotqtydone) {
		this.sellTotqtydone = sellTotqtydone;
	}
	
	public void setStock(String stock) {
		this.stock = stock;
	}	
}
