/*
 * Holds one quote row for a listed counter as display-ready strings. Every field except counterID
 * starts at the "--" placeholder, so a column that was never filled shows a dash rather than null.
 * Callers fill the row through the setters, and most of them store the value as given. setInd
 * instead decodes a numeric bit mask into a comma-separated list of short flag labels. The copy
 * constructor builds a second instance with the same record ID, isFromLG value and field values as
 * an existing one, so later setter calls on either object leave the other unchanged.
 */
package com.gartador.stocktrader.ui.entity;

import java.util.ArrayList;
import java.util.Iterator;

public class StockCounter
	extends Entity
{
	/**
	 * Every field is a String, including prices, volumes and limits, so no formatting or parsing
	 * happens here. Whatever text the caller supplies is what the matching getter returns.
	 */
	private String stockCode;
	private String dayHigh;
	private String dayLow;
	private String remark;
	private String ind;
	private String buyVol;
	private String stockName;
	private String exchCode;
	private String buyValue;
	private String sellValue;
	private String sellVol;
	private String lastDone;
	private String absChange;
	private String open;
	private String percChange;
	private String previous;
	private String volume;
	private String isValid;
	private String ccy;
	private String updown;
	private String lotSize;
	private String ep;
	private String delayType;
	private String counterID;
	private String refPrice;
	private String upperLimitPrice;
	private String lowerLimitPrice;
	private String cbStartDate;
	private String cbStartTime;
	private String cbEndDate;
	private String cbEndTime;
	private String freq;
	private String value;
	private String ctrPyCode;
	private String ctrTrCdID;
	private String mtCtrPtyGWId;
	private String cap;
	
	/**
	 * Each "--" is the same placeholder text, so a caller can test a field with equals("--") to
	 * see whether it was ever set. The superclass is initialised through its no-argument
	 * constructor.
	 */
	public StockCounter() {
		
		stockCode = "--";
		dayHigh = "--";
		dayLow = "--";
		remark = "--";
		ind = "--";
		buyVol = "--";
		stockName = "--";
		exchCode = "--";
		buyValue = "--";
		sellValue = "--";
		sellVol = "--";
		lastDone = "--";
		absChange = "--";
		open = "--";
		percChange = "--";
		previous = "--";
		volume = "--";
		isValid = "--";
		ccy = "--";
		updown = "--";
		lotSize = "--";
		ep = "--";
		delayType = "--";
		// Unlike the other fields, counterID starts as null rather than "--", so readers of
		// getCounterID must handle null until setCounterID has been called.
		counterID = null;
		refPrice = "--";
		upperLimitPrice = "--";
		lowerLimitPrice = "--";
		cbStartDate = "--";
		cbStartTime = "--";
		cbEndDate = "--";
		cbEndTime = "--";
		freq = "--";
		value = "--";
		ctrPyCode = "--";
		ctrTrCdID = "--";
		mtCtrPtyGWId = "--";
		cap = "--";
	}

	public String getAbsChange() {
		return absChange;
	}

	public String getBuyValue() {
		return buyValue;
	}
	
	public String getBuyVol() {
		return buyVol;
	}
	
	public String getCap() {
		return cap;
	}
	
	public String getCbEndDate() {
		return cbEndDate;
	}
	
	public String getCbEndTime() {
		return cbEndTime;
	}
	
	public String getCbStartDate() {
		return cbStartDate;
	}
	
	public String getCbStartTime() {
		return cbStartTime;
	}
	
	public String getCcy() {
		return ccy;
	}
	
	public String getCounterID() {
		return counterID;
	}
	
	public String getCtrPyCode() {
		return ctrPyCode;
	}
	
	public String getCtrTrCdID() {
		return ctrTrCdID;
	}
	
	public String getDayHigh() {
		return dayHigh;
	}
	
	public String getDayLow() {
		return dayLow;
	}
	
	public String getDelayType() {
		return delayType;
	}
	
	public String getEp() {
		return ep;
	}
	
	public String getExchCode() {
		return exchCode;
	}
	
	public String getFreq() {
		return freq;
	}
	
	public String getInd() {
		return ind;
	}
	
	public String getLastDone() {
		return lastDone;
	}
	
	public String getLotSize() {
		return lotSize;
	}
	
	public String getLowerLimitPrice() {
		return lowerLimitPrice;
	}
	
	public String getMtCtrPtyGWId() {
		return mtCtrPtyGWId;
	}
	
	public String getOpen() {
		return open;
	}
	
	public String getPercChange() {
		return percChange;
	}
	
	public String getPrevious() {
		return previous;
	}
	
	public String getRefPrice() {
		return refPrice;
	}
	
	public String getRemark() {
		return remark;
	}
	
	public String getSellValue() {
		return sellValue;
	}
	
	public String getSellVol() {
		return sellVol;
	}
	
	public String getStockCode() {
		return stockCode;
	}
	
	public String getStockName() {
		return stockName;
	}
	
	public String getUpdown() {
		return updown;
	}

	public String getUpperLimitPrice() {
		return upperLimitPrice;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getVolume() {
		return volume;
	}
	
	/**
	 * Returns the String field, not a boolean, and it starts as "--", so callers must compare its
	 * text rather than treat it as a flag.
	 */
	public String isValid() {
		return isValid;
	}
	
	public void setAbsChange(String absChange) {
		this.absChange = absChange;
	}
	
	public void setBuyValue(String buyValue) {
		this.buyValue = buyValue;
	}
	
	public void setBuyVol(String buyVol) {
		this.buyVol = buyVol;
	}
	
	public void setCap(String cap) {
		this.cap = cap;
	}
	
	public void setCbEndDate(String cbEndDate) {
		this.cbEndDate = cbEndDate;
	}
	
	public void setCbEndTime(String cbEndTime) {
		this.cbEndTime = cbEndTime;
	}
	
	public void setCbStartDate(String cbStartDate) {
		this.cbStartDate = cbStartDate;
	}
	
	public void setCbStartTime(String cbStartTime) {
		this.cbStartTime = cbStartTime;
	}
	
	public void setCcy(String ccy) {
		this.ccy = ccy;
	}
	
	public void setCounterID(String counterID) {
		this.counterID = counterID;
	}
	
	public void setCtrPyCode(String ctrPyCode) {
		this.ctrPyCode = ctrPyCode;
	}
	
	public void setCtrTrCdID(String ctrTrCdID) {
		this.ctrTrCdID = ctrTrCdID;
	}
	
	public void setDayHigh(String dayHigh) {
		this.dayHigh = dayHigh;
	}
	
	public void setDayLow(String dayLow) {
		this.dayLow = dayLow;
	}
	
	public void setDelayType(String delayType) {
		this.delayType = delayType;
	}
	
	public void setEp(String ep) {
		this.ep = ep;
	}
	
	public void setExchCode(String exchCode) {
		this.exchCode = exchCode;
	}
	
	public void setFreq(String freq) {
		this.freq = freq;
	}

	/**
	 * Turns a numeric indicator into flag labels. Each of the ten bits from 0x01 to 0x200 adds one
	 * label in a fixed order, and the labels are joined with commas. For example, "49" (0x01 +
	 * 0x10 + 0x20) first collects C, @ and X@, then drops the lone @, giving "C,X@". The argument
	 * must not be null, because equalsIgnoreCase is called on it directly.
	 */
	public void setInd(String ind) {
		// The placeholder is kept as it is, so resetting a row to "--" skips the parse entirely.
		if(ind.equalsIgnoreCase("--")) {
			this.ind = ind;
			return;
		}
		// Zero means no flags. It is stored as "-- " with a trailing space rather than as the
		// plain placeholder, and the decoding below never runs.
		if(ind.equalsIgnoreCase("0")) {
			this.ind = "-- ";
			return;
		}
		
		ArrayList<String> flags = new ArrayList<String>();
		try {
			// Integer.parseInt accepts an optional sign but no spaces or decimals; text it rejects
			// lands in the catch below and is stored unchanged. A value such as "00" or "1024"
			// parses but sets none of the ten bits, so flags stays empty and the original text is
			// stored.
			int flagOfInd = Integer.parseInt(ind);
			if((flagOfInd & 0x01) != 0)
				flags.add("C");
			if((flagOfInd & 0x02) != 0)
				flags.add("M");
			if((flagOfInd & 0x04) != 0)
				flags.add("L");
			if((flagOfInd & 0x08) != 0)
				flags.add("S");
			// isAt is recorded before the X and Y bits are tested, so those labels can take the @
			// suffix. This relies on bit 0x10 being checked first.
			boolean isAt = false;
			if((flagOfInd & 0x10) != 0) {
				flags.add("@");
				isAt = true;
			}
			// isXYat records that an X or Y label was added, with or without the suffix. Only
			// together with isAt does it cause the lone @ to be removed.
			boolean isXYat = false;
			if((flagOfInd & 0x20) != 0) {
				flags.add(isAt ? "X@" : "X");
				isXYat = true;
			}
			if((flagOfInd & 0x40) != 0) {
				flags.add(isAt ? "Y@" : "Y");
				isXYat = true;
			}
			if((flagOfInd & 0x80) != 0)
				flags.add("CF");
			if((flagOfInd & 0x100) != 0)
				flags.add("R");
			if((flagOfInd & 0x200) != 0)
				flags.add("DC");
			
			// a standalone "@" is redundant once X@ or Y@ carries it
			if (isAt && isXYat)
				flags.remove("@");
			
			// Only a non-empty list replaces ind, so an input with no recognised bits keeps the
			// caller's text.
			if (flags.size() != 0) {
				ind = "";
			// A comma is appended after every label, so the built string always ends in one, and
			// the check below trims it. With labels C and M the string grows to "C," and then
			// "C,M,", and the trim gives "C,M".
			for (Iterator iterator = flags.iterator(); iterator.hasNext();)
			{
			    String flag = (String) iterator.next();
			    ind = ind.concat(flag + ",");
			}
				if (ind.endsWith(","))
				{
				    ind = ind.substring (0, ind.length() - 1);
				}
			}
		}
		catch (NumberFormatException nfe) {
			
		}		
		// Reached on every path past the two early returns. ind holds either the joined labels or,
		// when parsing failed or no bit matched, the caller's original text.
		this.ind = ind;
	}
	
	public void setIsValid(String isValid) {
		this.isValid = isValid;
	}

	public void setLastDone(String lastDone) {
		this.lastDone = lastDone;
	}
	
	public void setLotSize(String lotSize) {
		this.lotSize = lotSize;
	}
	
	public void setLowerLimitPrice(String lowerLimitPrice) {
		this.lowerLimitPrice = lowerLimitPrice;
	}
	
	public void setMtCtrPtyGWId(String mtCtrPtyGWId) {
		this.mtCtrPtyGWId = mtCtrPtyGWId;
	}
	
	public void setOpen(String open) {
		this.open = open;
	}
	
	public void setPercChange(String percChange) {
		this.percChange = percChange;
	}

	public void setPrevious(String previous) {
		this.previous = previous;
	}
	
	public void setRefPrice(String refPrice) {
		this.refPrice = refPrice;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public void setSellValue(String sellValue) {
		this.sellValue = sellValue;
	}
	
	public void setSellVol(String sellVol) {
		this.sellVol = sellVol;
	}
	
	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}
	
	public void setStockName(String stockName) {
		this.stockName = stockName;
	}
	
	public void setUpdown(String updown) {
		this.updown = updown;
	}

	public void setUpperLimitPrice(String upperLimitPrice) {
		this.upperLimitPrice = upperLimitPrice;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}
	
	/**
	 * The record ID and isFromLG value are passed to the superclass constructor before any field
	 * is copied. Fields are then assigned reference by reference. Since Strings are immutable, a
	 * later setter call on either object only reassigns that object's own field.
	 */
	public StockCounter(StockCounter stockCounter) {
		super(stockCounter.getRecordID(), stockCounter.isFromLG());
		
		this.stockCode = stockCounter.stockCode;
		this.dayHigh = stockCounter.getDayHigh();
		this.dayLow = stockCounter.getDayLow();
		this.remark = stockCounter.getRemark();
		this.ind = stockCounter.getInd();
		this.buyVol = stockCounter.getBuyVol();
		this.stockName = stockCounter.getStockName();
		this.exchCode = stockCounter.getExchCode();
		this.buyValue = stockCounter.getBuyValue();
		this.sellValue = stockCounter.getSellValue();
		this.sellVol = stockCounter.getSellVol();
		this.lastDone = stockCounter.getLastDone();
		this.absChange = stockCounter.getAbsChange();
		this.open = stockCounter.getOpen();
		this.percChange = stockCounter.getPercChange();
		this.previous = stockCounter.getPrevious();
		this.volume = stockCounter.getVolume();
		this.isValid = stockCounter.isValid();
		this.ccy = stockCounter.getCcy();
		this.updown = stockCounter.getUpdown();
		this.lotSize = stockCounter.getLotSize();
		this.ep = stockCounter.getEp();
		this.delayType = stockCounter.getDelayType();
		this.counterID = stockCounter.getCounterID();
		this.refPrice = stockCounter.getRefPrice();
		this.upperLimitPrice = stockCounter.getUpperLimitPrice();
		this.lowerLimitPrice = stockCounter.getLowerLimitPrice();
		this.cbStartDate = stockCounter.getCbStartDate();
		this.cbStartTime = stockCounter.getCbStartTime();
		this.cbEndDate = stockCounter.getCbEndDate();
		this.cbEndTime = stockCounter.getCbEndTime();
		this.freq = stockCounter.getFreq();
		this.value = stockCounter.getValue();
		this.ctrPyCode = stockCounter.getCtrPyCode();
		this.ctrTrCdID = stockCounter.getCtrTrCdID();
		this.mtCtrPtyGWId = stockCounter.getMtCtrPtyGWId();
		this.cap = stockCounter.getCap();
	}
}
