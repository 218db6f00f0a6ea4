/*
 * Carries one trade report row as String fields that the caller fills through setters and reads
 * back through getters. Nothing between them parses, rounds or checks the values. Every field
 * starts as the "--" placeholder, so a column that was never set still shows a dash.
 */
package com.gartador.stocktrader.ui.entity;

public class TradeReport
	extends Entity
{
	/**
	 * Account, stock and exchange identifiers are stored exactly as supplied and are never checked
	 * against each other.
	 */
	private String tradingAcctID;
	private String acctType;
	private String code;
	private String stock;
	private String paymentMode;
	private String paymentCode;
	private String exchangeCode;
	
	/**
	 * Quantities and amounts are kept as text, so any arithmetic on them, such as totals, must
	 * parse them first and allow for the "--" placeholder.
	 */
	private String buyQuantity;
	private String sellQuantity;
	private String buyGrossAmt;
	private String bwap;				// buy weighted average price
	private String sellGrossAmt;
	private String swap;
	private String currency;
	private String exDescription;
	
	/**
	 * This constructor leaves no field null; a getter returns null only if its setter was given
	 * null.
	 */
	public TradeReport() {
		tradingAcctID = "--";
		acctType = "--";
		code = "--";
		stock = "--";
		paymentMode = "--";
		paymentCode = "--";
		exchangeCode = "--";
		buyQuantity = "--";
		sellQuantity = "--";
		buyGrossAmt = "--";
		bwap = "--";
		sellGrossAmt = "--";
		swap = "--";
		currency = "--";
		exDescription = "--";
	}
	
	public String getAcctType() {
		return acctType;
	}

	public String getBuyGrossAmt() {
		return buyGrossAmt;
	}

	public String getBuyQuantity() {
		return buyQuantity;
	}

	public String getBwap() {
		return bwap;
	}

	public String getCode() {
		return code;
	}

	public String getCurrency() {
		return currency;
	}

	public String getExDescription() {
		return exDescription;
	}

	public String getExchangeCode() {
		return exchangeCode;
	}

	public String getPaymentCode() {
		return paymentCode;
	}

	public String getPaymentMode() {
		return paymentMode;
	}

	public String getSellGrossAmt() {
		return sellGrossAmt;
	}

	public String getSellQuantity() {
		return sellQuantity;
	}

	public String getStock() {
		return stock;
	}

	public String getSwap() {
		return swap;
	}

	public String getTradingAcctID() {
		return tradingAcctID;
	}
	
	/**
	 * Each setter overwrites only its own field, so passing "--" restores the placeholder.
	 */
	public void setAcctType(String acctType) {
		this.acctType = acctType;
	}
	
	public void setBuyGrossAmt(String buyGrossAmt) {
		this.buyGrossAmt = buyGrossAmt;
	}
	
	public void setBuyQuantity(String buyQuantity) {
		this.buyQuantity = buyQuantity;
	}
	
	public void setBwap(String bwap) {
		this.bwap = bwap;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public void setExDescription(String exDescription) {
		this.exDescription = exDescription;
	}
	
	public void setExchangeCode(String exchangeCode) {
		this.exchangeCode = exchangeCode;
	}
	
	public void setPaymentCode(String paymentCode) {
		this.paymentCode = paymentCode;
	}
	
	public void setPaymentMode(String paymentMode) {
		this.paymentMode = paymentMode;
	}

	public void setSellGrossAmt(String sellGrossAmt) {
		this.sellGrossAmt = sellGrossAmt;
	}
	
	public void setSellQuantity(String sellQuantity) {
		this.sellQuantity = sellQuantity;
	}
	
	public void setStock(String stock) {
		this.stock = stock;
	}
	
	public void setSwap(String swap) {
		this.swap = swap;
	}
	
	public void setTradingAcctID(String tradingAcctID) {
		this.tradingAcctID = tradingAcctID;
	}
}
