/*
 * Holds one row of ten text fields, each starting at "--" until its setter runs; nothing is
 * parsed, so PRICE, QTY and NET_AMT are kept exactly as supplied and are never checked against
 * each other.
 */
package com.gartador.stocktrader.ui.entity;

public class PortfolioSubDetail extends Entity{
	/**
	 * As in PortfolioDetail, the setters take lower-cased parameter names, which lets the bare
	 * upper-case name in each setter body refer to the field. A setter given null stores null,
	 * replacing the "--" placeholder that the getter otherwise returns.
	 */
	private String DATE		= "--";
	private String CONTRACT_NO	= "--";
	private String MKT		= "--";
	private String CODE		= "--";
	private String STOCK		= "--";
	private String CCY	= "--";
	private String PRICE		= "--";
	private String QTY	= "--";
	private String ACTION		= "--";
	private String NET_AMT		= "--";
	
	public String getACTION() {
		return ACTION;
	}
	public String getCCY() {
		return CCY;
	}
	public String getCODE() {
		return CODE;
	}
	public String getCONTRACT_NO() {
		return CONTRACT_NO;
	}
	public String getDATE() {
		return DATE;
	}
	public String getMKT() {
		return MKT;
	}
	public String getNET_AMT() {
		return NET_AMT;
	}
	public String getPRICE() {
		return PRICE;
	}
	public String getQTY() {
		return QTY;
	}
	public String getSTOCK() {
		return STOCK;
	}
	public void setACTION(String aCTION) {
		ACTION = aCTION;
	}
	public void setCCY(String cCY) {
		CCY = cCY;
	}
	public void setCODE(String cODE) {
		CODE = cODE;
	}
	public void setCONTRACT_NO(String cONTRACT_NO) {
		CONTRACT_NO = cONTRACT_NO;
	}
	public void setDATE(String dATE) {
		DATE = dATE;
	}
	public void setMKT(String mKT) {
		MKT = mKT;
	}
	public void setNET_AMT(String nET_AMT) {
		NET_AMT = nET_AMT;
	}
	public void setPRICE(String pRICE) {
		PRICE = pRICE;
	}
	public void setQTY(String qTY) {
		QTY = qTY;
	}
	public void setSTOCK(String sTOCK) {
		STOCK = sTOCK;
	}
}
