/*
 * Holds a snapshot of one stock code as 33 text fields covering prices, volumes, a 52-week range,
 * ratios and dividends, each defaulting to "--" so an unset figure reads as a placeholder rather
 * than null. Every value is kept exactly as its setter receives it: nothing is parsed, rounded or
 * derived, so priceChange and pricePercentChange, for example, are not computed from lastdoneprice
 * and are not checked against each other.
 */
package com.gartador.stocktrader.ui.entity;

public class SharexplorerSnapInfo extends Entity {
	/**
	 * Because the fields are Strings, numeric ones such as dayHigh, dayLow or volume compare as
	 * text if compared directly; a caller that needs ordering or arithmetic must parse them and
	 * allow for the "--" placeholder, which is not a number.
	 */
	private String code = "--";
	private String mktCap = "--";
	private String official = "--";
	private String roe = "--";
	private String sellPrice = "--";
	private String roi = "--";
	private String tradeCCY = "--";
	private String yield = "--";
	/**
	 * The accessors for aDiv and lDiv are getADiv/setADiv and getLDiv/setLDiv, and under the
	 * JavaBeans naming rule their property names come out as ADiv and LDiv rather than aDiv and
	 * lDiv.
	 */
	private String aDiv = "--";
	private String dayHigh = "--";
	private String beta = "--";
	private String priceChange = "--";
	private String buyPrice = "--";
	private String sellVolume = "--";
	/**
	 * high52WeekDate and low52WeekDate are stored separately from high52Week and low52Week, so
	 * setting one of a pair leaves the other at its earlier value; a caller updating the 52-week
	 * range should set all four together.
	 */
	private String high52WeekDate = "--";
	private String low52Week = "--";
	private String avgVolume = "--";
	private String profile = "--";
	private String eps = "--";
	private String dayLow = "--";
	private String lastdoneprice = "--";
	private String pricePercentChange = "--";
	private String high52Week = "--";
	private String volume = "--";
	private String low52WeekDate = "--";
	private String pe = "--";
	private String lDiv = "--";
	/**
	 * name, fullname and exchangeName are three independent strings, and none is filled in from
	 * code or exchange.
	 */
	private String name = "--";
	private String exchange = "--";
	private String exchangeName = "--";
	private String fullname = "--";
	private String sharesOut = "--";
	private String buyVolume = "--";
	public String getADiv() {
		return aDiv;
	}
	public String getAvgVolume() {
		return avgVolume;
	}
	public String getBeta() {
		return beta;
	}
	public String getBuyPrice() {
		return buyPrice;
	}
	public String getBuyVolume() {
		return buyVolume;
	}
	public String getCode() {
		return code;
	}
	public String getDayHigh() {
		return dayHigh;
	}
	public String getDayLow() {
		return dayLow;
	}
	public String getEps() {
		return eps;
	}
	public String getExchange() {
		return exchange;
	}
	public String getExchangeName() {
		return exchangeName;
	}
	public String getFullname() {
		return fullname;
	}
	public String getHigh52Week() {
		return high52Week;
	}
	public String getHigh52WeekDate() {
		return high52WeekDate;
	}
	public String getLDiv() {
		return lDiv;
	}
	public String getLastdoneprice() {
		return lastdoneprice;
	}
	public String getLow52Week() {
		return low52Week;
	}
	public String getLow52WeekDate() {
		return low52WeekDate;
	}
	public String getMktCap() {
		return mktCap;
	}
	public String getName() {
		return name;
	}
	public String getOfficial() {
		return official;
	}
	public String getPe() {
		return pe;
	}
	public String getPriceChange() {
		return priceChange;
	}
	public String getPricePercentChange() {
		return pricePercentChange;
	}
	public String getProfile() {
		return profile;
	}
	public String getRoe() {
		return roe;
	}
	public String getRoi() {
		return roi;
	}
	public String getSellPrice() {
		return sellPrice;
	}
	public String getSellVolume() {
		return sellVolume;
	}
	public String getSharesOut() {
		return sharesOut;
	}
	public String getTradeCCY() {
		return tradeCCY;
	}
	public String getVolume() {
		return volume;
	}
	public String getYield() {
		return yield;
	}
	/**
	 * As with every setter here, a null argument is stored as is and replaces the "--" default, so
	 * the matching getter can then return null.
	 */
	public void setADiv(String aDiv) {
		this.aDiv = aDiv;
	}
	public void setAvgVolume(String avgVolume) {
		this.avgVolume = avgVolume;
	}
	public void setBeta(String beta) {
		this.beta = beta;
	}
	public void setBuyPrice(String buyPrice) {
		this.buyPrice = buyPrice;
	}
	public void setBuyVolume(String buyVolume) {
		this.buyVolume = buyVolume;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setDayHigh(String dayHigh) {
		this.dayHigh = dayHigh;
	}
	public void setDayLow(String dayLow) {
		this.dayLow = dayLow;
	}
	public void setEps(String eps) {
		this.eps = eps;
	}
	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
	public void setExchangeName(String exchangeName) {
		this.exchangeName = exchangeName;
	}
	public void setFullname(String fullname) {
		this.fullname = fullname;
	}
	public void setHigh52Week(String high52Week) {
		this.high52Week = high52Week;
	}
	public void setHigh52WeekDate(String high52WeekDate) {
		this.high52WeekDate = high52WeekDate;
	}
	public void setLDiv(String lDiv) {
		this.lDiv = lDiv;
	}
	public void setLastdoneprice(String lastdoneprice) {
		this.lastdoneprice = lastdoneprice;
	}
	public void setLow52Week(String low52Week) {
		this.low52Week = low52Week;
	}
	public void setLow52WeekDate(String low52WeekDate) {
		this.low52WeekDate = low52WeekDate;
	}
	public void setMktCap(String mktCap) {
		this.mktCap = mktCap;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOfficial(String official) {
		this.official = official;
	}
	public void setPe(String pe) {
		this.pe = pe;
	}
	public void setPriceChange(String priceChange) {
		this.priceChange = priceChange;
	}
	public void setPricePercentChange(String pricePercentChange) {
		this.pricePercentChange = pricePercentChange;
	}
	public void setProfile(String profile) {
		this.profile = profile;
	}
	public void setRoe(String roe) {
		this.roe = roe;
	}
	public void setRoi(String roi) {
		this.roi = roi;
	}
	public void setSellPrice(String sellPrice) {
		this.sellPrice = sellPrice;
	}
	public void setSellVolume(String sellVolume) {
		this.sellVolume = sellVolume;
	}
	public void setSharesOut(String sharesOut) {
		this.sharesOut = sharesOut;
	}
	public void setTradeCCY(String tradeCCY) {
		this.tradeCCY = tradeCCY;
	}
	public void setVolume(String volume) {
		this.volume = volume;
	}
	/**
	 * No setter reads another field, so setters can run in any order, and a partly filled snapshot
	 * keeps "--" in every field not yet set. Unlike Portfolio, there is no copy constructor, so a
	 * duplicate must be built field by field.
	 */
	public void setYield(String yield) {
		this.yield = yield;
	}
		
}
