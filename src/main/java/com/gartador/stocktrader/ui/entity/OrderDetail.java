/*
 * Carries one order's details as text fields plus a list of OrderSubDetail entries; each field
 * starts at a placeholder and is set afterwards through setters. The no-argument constructor puts
 * "--" in nearly every field, "N", "all" or an empty string in a few, and creates an empty
 * sub-detail list. The copy constructor builds an independent object: its text fields match the
 * source, and its sub-detail list is a new list over the same elements. No method checks or
 * converts any value, so getters return exactly what was last set.
 */
package com.gartador.stocktrader.ui.entity;

import java.util.ArrayList;
import java.util.List;

public class OrderDetail extends Entity {

	/**
	 * Every field is a String, prices, quantities, times and flags included, so numeric values are
	 * held as text and nothing here parses them.
	 */
	private String account;
	private String stockCode;
	private String stockName;
	private String stockExchange;
	private String refNumber;
	private String orderRef;
	private String tradedCcy;
	private String actionType;
	private String orderPrice;
	private String orderQuantity;
	private String submitTime;
	private String settleCcy;
	private String paymentMode;
	private String orderSource;
	private String orderNumber;
	private String forceOrder;
	private String entryTR;
	private String changeTR;
	private String triggerCond;
	private String discloseQty;
	private String displayQty;
	private String triggerStockName;
	private String triggerStockCode;
	private String triggerPrice;
	private String triggerDate;
	private String triggerType;
	private String originalQty;
	private String originalPrice;
	private String uiQty;
	private String validity;
	private String validityDate;
	private String orderType;
	private String status;
	private String statusCode;
	private String balance;
	private String doneQuantity;
	private String shortSell;
	private String message;
	private String avgDonePrice;
	private String fillType;
	private String entryID;
	private String tradeValue;
	private String clientName ;
	private String clientPid ;
	private String ordPrp;
	private String ctpy ;
	private String gtwID ;
	private String dealerID ;
	private String tradeTime;
	private String amount;
	private String session ;
	private String fx;
	private String stopPrice;
	private String amendedQty;
	/**
	 * These two flags start at "N" rather than the "--" placeholder the other fields use, so a
	 * fresh order reads as not flagged.
	 */
	private String amendWithdrawFlag;
	private String isConditionalOrder;
	/**
	 * selDuration starts at "all", while fid1 and amalgamation start as empty strings instead of
	 * "--".
	 */
	private String selDuration ;
	private String fid1;
	private String amalgamation;
	
	/**
	 * Never null, because both constructors assign a list and there is no setter. Adding or
	 * removing sub-details therefore goes through the list returned by getSubDetailList.
	 */
	private List<OrderSubDetail> subDetailList;
	
	/**
	 * Gives every field a value so a getter returns text, not null, until its setter is called.
	 * For example, a fresh object's getOrderPrice() gives "--", getIsConditionalOrder() gives "N"
	 * and getSelDuration() gives "all".
	 */
	public OrderDetail() {
		this.account ="--";
		this.stockCode = "--";
		this.stockName = "--";
		this.stockExchange = "--";
		this.refNumber = "--";
		this.orderRef = "--";
		this.tradedCcy = "--";
		this.actionType = "--";
		this.orderPrice = "--";
		this.orderQuantity = "--";
		this.submitTime = "--";
		this.settleCcy = "--";
		this.paymentMode = "--";
		this.orderSource = "--";
		this.orderNumber = "--";
		this.forceOrder = "--";
		this.entryTR = "--";
		this.changeTR = "--";
		this.triggerCond = "--";
		this.discloseQty = "--";
		this.displayQty = "--";
		this.triggerStockName= "--";
		this.triggerStockCode = "--";
		this.triggerPrice = "--";
		this.triggerDate = "--";
		this.triggerType = "--";
		this.originalQty = "--";
		this.originalPrice = "--";
		this.uiQty = "--";
		this.validity = "--";
		this.validityDate = "--";
		this.orderType = "--";
		this.status = "--";
		this.statusCode = "--";
		this.balance = "--";
		this.doneQuantity = "--";
		this.shortSell = "--";
		this.message = "--";
		this.avgDonePrice = "--";
		this.fillType = "--";
		this.entryID = "--";
		this.tradeValue = "--";
		this.clientName = "--";
		this.clientPid = "--";
		this.ordPrp = "--";;
		this.ctpy = "--";;
		this.gtwID = "--";;
		this.dealerID = "--";;
		this.tradeTime="--";
		this.amount="--";
		this.session ="--";;
		this.fx ="--";;
		this.stopPrice = "--";
		this.amendedQty = "--";
		this.amendWithdrawFlag = "N";
		this.isConditionalOrder = "N";
		this.selDuration = "all";
		this.fid1 = "";
		this.amalgamation = "";
		// Each object gets its own mutable ArrayList, so two default-built orders never share a
		// sub-detail list.
		this.subDetailList = new ArrayList<OrderSubDetail>();
	}
	

	/**
	 * Getters return the stored reference as is. The placeholder is applied only at construction,
	 * so a field later set to null through its setter reads back as null.
	 */
	public String getAccount() {
		return account;
	}
	
	public String getActionType() {
		return actionType;
	}
	
	public String getAmalgamation() {
		return amalgamation;
	}

	public String getAmendWithdrawFlag() {
		return amendWithdrawFlag;
	}

	public String getAmendedQty() {
		return amendedQty;
	}

	public String getAmount() {
		return amount;
	}

	public String getAvgDonePrice() {
		return avgDonePrice;
	}
	
	public String getBalance() {
		return balance;
	}
	
	public String getChangeTR() {
		return changeTR;
	}
	
	public String getClientName() {
		return clientName;
	}
	
	public String getClientPid() {
		return clientPid;
	}
	
	public String getCtpy() {
		return ctpy;
	}
	
	public String getDealerID() {
		return dealerID;
	}
	
	public String getDiscloseQty() {
		return discloseQty;
	}
	
	public String getDisplayQty() {
		return displayQty;
	}
	
	public String getDoneQuantity() {
		return doneQuantity;
	}
	
	public String getEntryID() {
		return entryID;
	}
	
	public String getEntryTR() {
		return entryTR;
	}
	
	public String getFid1() {
		return fid1;
	}

	public String getFillType() {
		return fillType;
	}
	
	public String getForceOrder() {
		return forceOrder;
	}
	
	public String getFx() {
		return fx;
	}
	
	public String getGtwID() {
		return gtwID;
	}

	public String getIsConditionalOrder() {
		return isConditionalOrder;
	}

	public String getMessage() {
		return message;
	}
	
	public String getOrdPrp() {
		return ordPrp;
	}
	
	public String getOrderNumber() {
		return orderNumber;
	}
	
	public String getOrderPrice() {
		return orderPrice;
	}
	
	public String getOrderQuantity() {
		return orderQuantity;
	}
	
	public String getOrderRef() {
		return orderRef;
	}
	
	public String getOrderSource() {
		return orderSource;
	}
	
	public String getOrderType() {
		return orderType;
	}
	
	public String getOriginalPrice() {
		return originalPrice;
	}
	
	public String getOriginalQty() {
		return originalQty;
	}
	
	public String getPaymentMode() {
		return paymentMode;
	}
	
	public String getRefNumber() {
		return refNumber;
	}
	
	public String getSelDuration() {
		return selDuration;
	}
	
	public String getSettleCcy() {
		return settleCcy;
	}
	
	public String getShortSell() {
		return shortSell;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	public String getStockCode() {
		return stockCode;
	}
	
	public String getStockExchange() {
		return stockExchange;
	}
	
	public String getStockName() {
		return stockName;
	}
	
	public String getStopPrice() {
		return stopPrice;
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it alter this order's
	 * sub-details. A copy made earlier through the copy constructor keeps its own list and is not
	 * affected by adding or removing entries here.
	 */
	public List<OrderSubDetail> getSubDetailList() {
		return subDetailList;
	}
	
	public String getSubmitTime() {
		return submitTime;
	}
	
	public String getTradeValue() {
		return tradeValue;
	}
	
	public String getTradedCcy() {
		return tradedCcy;
	}
	
	public String getTriggerCond() {
		return triggerCond;
	}
	
	public String getTriggerDate() {
		return triggerDate;
	}
	
	public String getTriggerPrice() {
		return triggerPrice;
	}

	public String getTriggerStockCode() {
		return triggerStockCode;
	}
	
	public String getTriggerStockName() {
		return triggerStockName;
	}
	
	public String getTriggerType() {
		return triggerType;
	}
	
	public String getUiQty() {
		return uiQty;
	}
	
	public String getValidity() {
		return validity;
	}
	
	public String getValidityDate() {
		return validityDate;
	}

	/**
	 * Setters store the argument without any check. Null, empty or malformed text replaces the
	 * placeholder exactly as given, and calling a setter twice keeps only the last value.
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	
	public void setAmalgamation(String amalgamation) {
		this.amalgamation = amalgamation;
	}
	
	public void setAmendWithdrawFlag(String amendWithdrawFlag) {
		this.amendWithdrawFlag = amendWithdrawFlag;
	}
	
	public void setAmendedQty(String amendedQty) {
		this.amendedQty = amendedQty;
	}
	
	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setAvgDonePrice(String avgDonePrice) {
		this.avgDonePrice = avgDonePrice;
	}
	
	public void setBalance(String balance) {
		this.balance = balance;
	}

	public void setChangeTR(String changeTR) {
		this.changeTR = changeTR;
	}
	
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	
	public void setClientPid(String clientPid) {
		this.clientPid = clientPid;
	}
	
	public void setCtpy(String ctpy) {
		this.ctpy = ctpy;
	}
	
	public void setDealerID(String dealerID) {
		this.dealerID = dealerID;
	}
	
	public void setDiscloseQty(String discloseQty) {
		this.discloseQty = discloseQty;
	}
	
	public void setDisplayQty(String displayQty) {
		this.displayQty = displayQty;
	}
	
	public void setDoneQuantity(String doneQuantity) {
		this.doneQuantity = doneQuantity;
	}
	
	public void setEntryID(String entryID) {
		this.entryID = entryID;
	}
	
	public void setEntryTR(String entryTR) {
		this.entryTR = entryTR;
	}
	
	public void setFid1(String fid1) {
		this.fid1 = fid1;
	}
	
	public void setFillType(String fillType) {
		this.fillType = fillType;
	}
	
	public void setForceOrder(String forceOrder) {
		this.forceOrder = forceOrder;
	}
	
	public void setFx(String fx) {
		this.fx = fx;
	}

	public void setGtwID(String gtwID) {
		this.gtwID = gtwID;
	}
	
	public void setIsConditionalOrder(String isConditionalOrder) {
		this.isConditionalOrder = isConditionalOrder;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setOrdPrp(String ordPrp) {
		this.ordPrp = ordPrp;
	}
	
	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}
	
	public void setOrderPrice(String orderPrice) {
		this.orderPrice = orderPrice;
	}
	
	public void setOrderQuantity(String orderQuantity) {
		this.orderQuantity = orderQuantity;
	}
	
	public void setOrderRef(String orderRef) {
		this.orderRef = orderRef;
	}
	
	public void setOrderSource(String orderSource) {
		this.orderSource = orderSource;
	}
	
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	
	public void setOriginalPrice(String originalPrice) {
		this.originalPrice = originalPrice;
	}
	
	public void setOriginalQty(String originalQty) {
		this.originalQty = originalQty;
	}
	
	public void setPaymentMode(String paymentMode) {
		this.paymentMode = paymentMode;
	}
	
	public void setRefNumber(String refNumber) {
		this.refNumber = refNumber;
	}
	
	public void setSelDuration(String selDuration) {
		this.selDuration = selDuration;
	}
	
	public void setSettleCcy(String settleCcy) {
		this.settleCcy = settleCcy;
	}
	
	public void setShortSell(String shortSell) {
		this.shortSell = shortSell;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
	
	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}
	
	public void setStockExchange(String stockExchange) {
		this.stockExchange = stockExchange;
	}
	
	public void setStockName(String stockName) {
		this.stockName = stockName;
	}
	
	public void setStopPrice(String stopPrice) {
		this.stopPrice = stopPrice;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}
	
	public void setTradeValue(String tradeValue) {
		this.tradeValue = tradeValue;
	}
	
	public void setTradedCcy(String tradedCcy) {
		this.tradedCcy = tradedCcy;
	}
	
	public void setTriggerCond(String triggerCond) {
		this.triggerCond = triggerCond;
	}
	
	public void setTriggerDate(String triggerDate) {
		this.triggerDate = triggerDate;
	}
	
	public void setTriggerPrice(String triggerPrice) {
		this.triggerPrice = triggerPrice;
	}

	public void setTriggerStockCode(String triggerStockCode) {
		this.triggerStockCode = triggerStockCode;
	}
	
	public void setTriggerStockName(String triggerStockName) {
		this.triggerStockName = triggerStockName;
	}
	
	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}

	public void setUiQty(String uiQty) {
		this.uiQty = uiQty;
	}
	
	public void setValidity(String validity) {
		this.validity = validity;
	}
	
	public void setValidityDate(String validityDate) {
		this.validityDate = validityDate;
	}

	/**
	 * Copy Constructor
	 */
	public OrderDetail(OrderDetail orderDetail) {

		// Copies field by field from the source, which must not be null, since reading
		// orderDetail.account would then throw NullPointerException. Entity is first built through
		// its no-argument constructor, as Java calls it implicitly. Strings are immutable, so
		// sharing the references is enough to keep every text field of the copy independent of the
		// source.
		this.account = orderDetail.account;
		this.stockCode = orderDetail.stockCode;
		this.stockName = orderDetail.stockName;
		this.stockExchange = orderDetail.stockExchange;
		this.refNumber = orderDetail.refNumber;
		this.orderRef = orderDetail.orderRef;
		this.tradedCcy = orderDetail.tradedCcy;
		this.actionType = orderDetail.actionType;
		this.orderPrice = orderDetail.orderPrice;
		this.orderQuantity = orderDetail.orderQuantity;
		this.submitTime = orderDetail.submitTime;
		this.settleCcy = orderDetail.settleCcy;
		this.paymentMode = orderDetail.paymentMode;
		this.orderSource = orderDetail.orderSource;
		this.orderNumber = orderDetail.orderNumber;
		this.forceOrder = orderDetail.forceOrder;
		this.entryTR = orderDetail.entryTR;
		this.changeTR = orderDetail.changeTR;
		this.triggerCond = orderDetail.triggerCond;
		this.discloseQty = orderDetail.discloseQty;
		this.displayQty = orderDetail.displayQty;
		this.triggerStockName= orderDetail.triggerStockName;
		this.triggerStockCode = orderDetail.triggerStockCode;
		this.triggerPrice = orderDetail.triggerPrice;
		this.triggerDate = orderDetail.triggerDate;
		this.triggerType = orderDetail.triggerType;
		this.originalQty = orderDetail.originalQty;
		this.originalPrice = orderDetail.originalPrice;
		this.uiQty = orderDetail.uiQty;
		this.validity = orderDetail.validity;
		this.validityDate = orderDetail.validityDate;
		this.orderType = orderDetail.orderType;
		this.status = orderDetail.status;
		this.statusCode = orderDetail.statusCode;
		this.balance = orderDetail.balance;
		this.doneQuantity = orderDetail.doneQuantity;
		this.shortSell = orderDetail.shortSell;
		this.message = orderDetail.message;
		this.avgDonePrice = orderDetail.avgDonePrice;
		this.fillType = orderDetail.fillType;
		this.entryID = orderDetail.entryID;
		this.tradeValue = orderDetail.tradeValue;
		// The assignments do not follow the declaration order, but each declared field, tradeTime
		// and session included, receives the source's value. A field added later must be copied
		// here too, or it stays null in copies because this constructor does not set the
		// placeholders.
		this.amendWithdrawFlag = orderDetail.amendWithdrawFlag;
		this.isConditionalOrder = orderDetail.isConditionalOrder;
		this.selDuration = orderDetail.selDuration;
		this.fid1 = orderDetail.fid1;
		this.amalgamation = orderDetail.amalgamation;
		this.clientName = orderDetail.clientName;
		this.clientPid = orderDetail.clientPid;
		this.amendedQty = orderDetail.amendedQty;
		this.ordPrp = orderDetail.ordPrp;
		this.ctpy = orderDetail.ctpy;
		this.gtwID = orderDetail.gtwID;
		this.dealerID = orderDetail.dealerID;
		this.tradeTime = orderDetail.tradeTime;
		this.amount = orderDetail.amount;
		this.session = orderDetail.session;
		this.fx = orderDetail.fx;
		this.stopPrice = orderDetail.stopPrice;

		// Builds a new ArrayList holding the same OrderSubDetail references. Adding or removing
		// entries on either order leaves the other's list unchanged, but an element changed in
		// place is seen by both. A source list of 3 entries gives a copy that starts with those 3
		// in the same order. The source list is never null, so this constructor call cannot fail
		// on it.
		this.subDetailList = new ArrayList<OrderSubDetail>(orderDetail.subDetailList);
	}
}
