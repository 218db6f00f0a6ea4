/*
 * Holds one outstanding position as text fields plus an int display colour taken from Android
 * resources. Most fields are plain getter and setter pairs, but dueDate, dFlag and color are
 * linked. When dFlag is "TRUE" in any letter case, setDueDate prefixes the date with "*" and picks
 * colorDown; otherwise it keeps the date as given and picks color0. setDFlag rewrites the due date
 * through setDueDate so the marker and colour follow the new flag. Building a default object or
 * changing the due date reads resources through WatchListItem, while the copy constructor just
 * copies the stored colour.
 */
package com.gartador.stocktrader.ui.entity;

import app.core.WatchListItem;

import sg.com.utrade.androidapp.R;

public class OutstandingPosition extends Entity {

	private String date;
	private String account;
	private String counterName;
	private String counterCode;
	private String contractNumber;
	private String dueDate;
	private String action;
	private String paymentMode;
	private String price;
	private String quantity;
	private String ccy;
	private String exchangeCode;
	/**
	 * Starts at "--", so a setDueDate call made before any setDFlag treats the flag as not set and
	 * keeps the date unmarked with color0.
	 */
	private String dFlag;
	private String settleCcy;
	private String debit;
	private String credit;
	/**
	 * Holds a resolved colour value, not a resource ID. Only the constructors and setDueDate
	 * change it, and setDFlag reaches it through setDueDate.
	 */
	private int color;    
	private String indFx;
	private String netAmt;  
	
	public OutstandingPosition() {
		
		this.date = "--";
		this.account ="--";
		this.counterName = "--";
		this.counterCode = "--";
		this.contractNumber = "--";
		this.dueDate = "--";
		this.action = "--";
		this.paymentMode = "--";
		this.price = "--";
		this.quantity = "--";
		this.ccy = "--";
		this.exchangeCode = "--";
		this.dFlag = "--";
		this.settleCcy = "--";
		// debit and credit start empty rather than at the "--" placeholder used by the other text
		// fields.
		this.debit = "";
		this.credit = "";
		// Reads a colour from app resources through WatchListItem, so the application context must
		// be available before any instance is built.
		this.color = WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color0);
		this.indFx = "--";
		this.netAmt = "--";
		
	}
	
	public String getAccount() {
		return account;
	}
	
	public String getAction() {
		return action;
	}
	
	public String getCcy() {
		return ccy;
	}
		
	public int getColor() {
		return color;
	}
	
	public String getContractNumber() {
		return contractNumber;
	}

	public String getCounterCode() {
		return counterCode;
	}
	
	public String getCounterName() {
		return counterName;
	}
		
	public String getCredit() {
		return credit;
	}
	
	public String getDFlag() {
		return dFlag;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getDebit() {
		return debit;
	}

	public String getDueDate() {
		return dueDate;
	}
	
	public String getExchangeCode() {
		return exchangeCode;
	}
	
	public String getIndFx() {
		return indFx;
	}
	
	public String getNetAmt() {
		return netAmt;
	}

	public String getPaymentMode() {
		return paymentMode;
	}

	public String getPrice() {
		return price;
	}
		
	public String getQuantity() {
		return quantity;
	}
	
	public String getSettleCcy() {
		return settleCcy;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setCcy(String ccy) {
		this.ccy = ccy;
	}

	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}

	public void setCounterCode(String counterCode) {
		this.counterCode = counterCode;
	}

	public void setCounterName(String counterName) {
		this.counterName = counterName;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}

	/**
	 * Storing the flag alone would leave the due date text and colour out of step. Re-running
	 * setDueDate on the current due date, without any existing marker, reapplies the marker and
	 * colour for the new flag.
	 */
	public void setDFlag(String dFlag) {
		// Strips one leading "*" only when the old flag is "TRUE", since that is the only case in
		// which setDueDate added one; under any other flag, a date that itself begins with "*" is
		// kept whole. Because && short-circuits, a null due date fails here only when the old flag
		// is "TRUE".
		String rawDueDate = this.dueDate;
		if ("TRUE".equalsIgnoreCase(this.dFlag) && rawDueDate.startsWith("*")) {
			rawDueDate = rawDueDate.substring(1);
		}
		// The new flag must be stored before setDueDate runs, because setDueDate reads this.dFlag.
		// Example: dueDate "*D" under flag "TRUE", then setDFlag("N"), gives raw "D", stores "N",
		// and setDueDate("D") leaves dueDate "D" with color0. A null argument is stored and then
		// makes setDueDate throw NullPointerException.
		this.dFlag = dFlag;
		setDueDate(rawDueDate);
	}
	
	public void setDate(String date) {
		this.date = date;
	}

	public void setDebit(String debit) {
		this.debit = debit;
	}

	/**
	 * Expects the raw date, because under a "TRUE" flag it prepends "*" to whatever it receives,
	 * so passing "*D" yields "**D". this.dFlag must be non-null here, since equalsIgnoreCase is
	 * called on it.
	 */
	public void setDueDate(String dueDate) {
			
		if (this.dFlag.equalsIgnoreCase("TRUE")) {
			this.dueDate = "*" + dueDate;
			this.color = WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.colorDown);
		}
		else {
			this.dueDate = dueDate;
			this.color = WatchListItem.getInstance().getAppContext().getResources().getColor(R.color.color0);
		}
	}
	
	public void setExchangeCode(String exchangeCode) {
		this.exchangeCode = exchangeCode;
	}

	public void setIndFx(String indFx) {
		this.indFx = indFx;
	}

	public void setNetAmt(String netAmt) {
		this.netAmt = netAmt;
	}

	public void setPaymentMode(String paymentMode) {
		this.paymentMode = paymentMode;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}
	public void setSettleCcy(String settleCcy) {
		this.settleCcy = settleCcy;
	}

	/**
	 * Copy Constructor
	 */
	public OutstandingPosition(OutstandingPosition outstandingPosition) {
		
		// Copies the source's stored values, including a due date that already carries its "*"
		// marker, and never calls setDueDate. The flag, date and colour therefore stay exactly as
		// in the source, and no resource lookup happens. The source must not be null.
		this.date = outstandingPosition.getDate();
		this.account = outstandingPosition.getAccount();
		this.counterName = outstandingPosition.getCounterName();
		this.counterCode = outstandingPosition.getCounterCode();
		this.contractNumber = outstandingPosition.getContractNumber();
		this.dueDate = outstandingPosition.getDueDate();
		this.action = outstandingPosition.getAction();
		this.paymentMode = outstandingPosition.getPaymentMode();
		this.price = outstandingPosition.getPrice();
		this.quantity = outstandingPosition.getQuantity();
		this.ccy = outstandingPosition.getCcy();
		this.exchangeCode = outstandingPosition.getExchangeCode();
		this.dFlag = outstandingPosition.getDFlag();
		this.settleCcy = outstandingPosition.getSettleCcy();
		this.debit = outstandingPosition.debit;
		this.credit = outstandingPosition.credit;
		this.color = outstandingPosition.color; 
		this.indFx = outstandingPosition.indFx;
		this.netAmt = outstandingPosition.netAmt;  
	}
}
