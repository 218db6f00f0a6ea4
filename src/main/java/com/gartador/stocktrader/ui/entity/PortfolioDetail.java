/*
 * Carries buy and sell totals for one portfolio line as text, with each of the seven fields
 * defaulting to "--" so an unset total reads as a placeholder.
 */
package com.gartador.stocktrader.ui.entity;

public class PortfolioDetail extends Entity{
	/**
	 * The upper-case field names are kept as they are, and each setter takes a lower-cased
	 * parameter, which is why the bare field name inside a setter refers to the field. No total is
	 * computed from the others: TOTAL_NET_QTY, for example, is stored as given and not derived
	 * from TOTAL_QTY_BUY or TOTAL_QTY_SELL.
	 */
	private String pmType = "--";
	private String TOTAL_QTY_BUY = "--";
	private String TOTAL_QTY_SELL = "--";
	private String TOTAL_VAL_BUY = "--";
	private String TOTAL_VAL_SELL = "--";
	private String TOTAL_NET_QTY = "--";
	private String NET_AMT_REC = "--";

	public String getNET_AMT_REC() {
		return NET_AMT_REC;
	}
	public String getPmType() {
		return pmType;
	}
	public String getTOTAL_NET_QTY() {
		return TOTAL_NET_QTY;
	}
	public String getTOTAL_QTY_BUY() {
		return TOTAL_QTY_BUY;
	}
	public String getTOTAL_QTY_SELL() {
		return TOTAL_QTY_SELL;
	}
	public String getTOTAL_VAL_BUY() {
		return TOTAL_VAL_BUY;
	}
	public String getTOTAL_VAL_SELL() {
		return TOTAL_VAL_SELL;
	}
	public void setNET_AMT_REC(String nET_AMT_REC) {
		NET_AMT_REC = nET_AMT_REC;
	}
	public void setPmType(String pmType) {
		this.pmType = pmType;
	}
	public void setTOTAL_NET_QTY(String tOTAL_NET_QTY) {
		TOTAL_NET_QTY = tOTAL_NET_QTY;
	}
	public void setTOTAL_QTY_BUY(String tOTAL_QTY_BUY) {
		TOTAL_QTY_BUY = tOTAL_QTY_BUY;
	}
	public void setTOTAL_QTY_SELL(String tOTAL_QTY_SELL) {
		TOTAL_QTY_SELL = tOTAL_QTY_SELL;
	}
	public void setTOTAL_VAL_BUY(String tOTAL_VAL_BUY) {
		TOTAL_VAL_BUY = tOTAL_VAL_BUY;
	}
	public void setTOTAL_VAL_SELL(String tOTAL_VAL_SELL) {
		TOTAL_VAL_SELL = tOTAL_VAL_SELL;
	}
}
