/*
 * Holds one row of a trade summary as nineteen String fields. Each field starts at "--" and
 * changes only through its own setter. No value is derived from another, so the caller must keep
 * related figures consistent.
 */
package com.gartador.stocktrader.ui.entity;

public class TradeSummary
	extends Entity 
{
	/**
	 * Fields are text, so percentages and counts arrive already formatted by the caller and are
	 * returned unchanged.
	 */
	private String trans;
	private String buyPer;
	/**
	 * vol and volume are separate fields with separate accessors, as are volPer and volumePer;
	 * setting one never updates its pair.
	 */
	private String vol;
	private String volTrans;
	private String type;
	private String price;
	
	/**
	 * sb and bs are likewise separate storage; neither setter reads or changes the other.
	 */
	private String sb;
	private String volumePer;
	private String freq;
	private String mid;
	private String bs;
	private String freqBuyPer;
	
	private String volume;
	private String value;
	private String trader;
	private String avg;
	private String freqPer;
	
	private String volPer;
	private String volRange;
	
	/**
	 * Assignments follow the same grouping as the field declarations. Every field gets the
	 * placeholder, so no getter returns null unless a setter was given null.
	 */
	public TradeSummary() {
		trans = "--";
		buyPer = "--";
		vol = "--";
		volTrans = "--";
		type = "--";
		price = "--";
		
		sb = "--";
		volumePer = "--";
		freq = "--";
		mid = "--";
		bs = "--";
		freqBuyPer = "--";
		
		volume = "--";
		value = "--";
		trader = "--";
		avg = "--";
		freqPer = "--";
		
		volPer = "--";
		volRange = "--";
	}
	
	public String getAvg() {
		return avg;
	}

	public String getBs() {
		return bs;
	}

	public String getBuyPer() {
		return buyPer;
	}
	
	public String getFreq() {
		return freq;
	}
	
	public String getFreqBuyPer() {
		return freqBuyPer;
	}
	
	public String getFreqPer() {
		return freqPer;
	}
	
	public String getMid() {
		return mid;
	}
	
	public String getPrice() {
		return price;
	}
	
	public String getSb() {
		return sb;
	}
	
	public String getTrader() {
		return trader;
	}
	
	public String getTrans() {
		return trans;
	}
	
	public String getType() {
		return type;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getVol() {
		return vol;
	}
	
	public String getVolPer() {
		return volPer;
	}
	
	public String getVolRange() {
		return volRange;
	}
	
	public String getVolTrans() {
		return volTrans;
	}
	
	public String getVolume() {
		return volume;
	}	
	
	public String getVolumePer() {
		return volumePer;
	}
	
	/**
	 * Setters store the argument as it is, with no trimming, number check or conversion. Any
	 * string, including an empty one, replaces the placeholder.
	 */
	public void setAvg(String avg) {
		this.avg = avg;
	}
	
	public void setBs(String bs) {
		this.bs = bs;
	}
	
	public void setBuyPer(String buyPer) {
		this.buyPer = buyPer;
	}
	
	public void setFreq(String freq) {
		this.freq = freq;
	}
	
	public void setFreqBuyPer(String freqBuyPer) {
		this.freqBuyPer = freqBuyPer;
	}
	
	public void setFreqPer(String freqPer) {
		this.freqPer = freqPer;
	}
	
	public void setMid(String mid) {
		this.mid = mid;
	}
	
	public void setPrice(String price) {
		this.price = price;
	}
	
	public void setSb(String sb) {
		this.sb = sb;
	}
	
	public void setTrader(String trader) {
		this.trader = trader;
	}
	
	public void setTrans(String trans) {
		this.trans = trans;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setVol(String vol) {
		this.vol = vol;
	}
	
	public void setVolPer(String volPer) {
		this.volPer = volPer;
	}
	
	/**
	 * volRange is stored as a single string; the class never splits it into bounds or compares it
	 * with vol or volume.
	 */
	public void setVolRange(String volRange) {
		this.volRange = volRange;
	}
	
	public void setVolTrans(String volTrans) {
		this.volTrans = volTrans;
	}
	
	public void setVolume(String volume) {
		this.volume = volume;
	}
	
	public void setVolumePer(String volumePer) {
		this.volumePer = volumePer;
	}
}
