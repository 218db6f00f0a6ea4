/*
 * Holds the buy side of a trade report detail as String fields, grouped into identifiers,
 * per-trade values and totals. Each field starts at "--" and changes only through its own setter.
 * No getter derives or formats anything; each returns exactly what was last stored.
 */
package com.gartador.stocktrader.ui.entity;

public class TradeReportDetailBuy
	extends Entity
{
	private String account; 
	private String code;
	private String stock;
	private String mkt;
	private String currency;
	private String payment; 
	
	/**
	 * buyPrice, buyQty and grossBuyAmt are independent strings, so nothing here keeps grossBuyAmt
	 * equal to price times quantity.
	 */
	private String buy;
	private String buyDateTime;
	private String buyPrice;
	private String buyQty;
	private String grossBuyAmt;
	
	/**
	 * The totals are set separately from the per-trade fields above; the class never sums the
	 * per-trade values into them.
	 */
	private String buyTotWap;
	private String buyTotqtydone;
	private String buyTotgrossamt;
	
	/**
	 * Every field, totals included, begins as "--", so a view can show an unfilled row without
	 * null checks.
	 */
	public TradeReportDetailBuy() {
		account = "--";
		code = "--";
		stock = "--";
		mkt = "--";
		currency = "--";
		payment = "--";
		buy = "--";
		buyDateTime = "--";
		buyPrice = "--";
		buyQty = "--";
		grossBuyAmt = "--";
		buyTotWap = "--";
		buyTotqtydone = "--";
		buyTotgrossamt = "--";
	}
	
	public String getAccount() {
		return account;
	}

	public String getBuy() {
		return buy;
	}

	public String getBuyDateTime() {
		return buyDateTime;
	}

	public String getBuyPrice() {
		return buyPrice;
	}

	public String getBuyQty() {
		return buyQty;
	}

	public String getBuyTotWap() {
		return buyTotWap;
	}

	public String getBuyTotgrossamt() {
		return buyTotgrossamt;
	}

	public String getBuyTotqtydone() {
		return buyTotqtydone;
	}

	public String getCode() {
		return code;
	}

	public String getCurrency() {
		return currency;
	}

	public String getGrossBuyAmt() {
		return grossBuyAmt;
	}

	public String getMkt() {
		return mkt;
	}

	public String getPayment() {
		return payment;
	}

	public String getStock() {
		return stock;
	}

	/**
	 * Setters store the argument unchanged and replace the placeholder, even when the argument is
	 * null or empty.
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	public void setBuy(String buy) {
		this.buy = buy;
	}

	public void setBuyDateTime(String buyDateTime) {
		this.buyDateTime = buyDateTime;
	}
	
	public void setBuyPrice(String buyPrice) {
		this.buyPrice = buyPrice;
	}
	
	public void setBuyQty(String buyQty) {
		this.buyQty = buyQty;
	}

	public void setBuyTotWap(String buyTotWap) {
		this.buyTotWap = buyTotWap;
	}

	public void setBuyTotgrossamt(String buyTotgrossamt) {
		this.buyTotgrossamt = buyTotgrossamt;
	}

	public void setBuyTotqtydone(String buyTotqtydone) {
		this.buyTotqtydone = buyTotqtydone;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setGrossBuyAmt(String grossBuyAmt) {
		this.grossBuyAmt = grossBuyAmt;
	}

	public void setMkt(String mkt) {
		this.mkt = mkt;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public void setStock(String stock) {
		this.stock = stock;
	}
}
