/*
 * Holds one portfolio holding row as display-ready text: every field is a String that starts as
 * the "--" placeholder and changes only through its setter, so a field nobody set still reads "--"
 * rather than null. No value is parsed, checked or derived here, and quantities, prices, fees and
 * profits stay exactly as the setter received them. The copy constructor gives a second object
 * whose fields can be reassigned without touching the source, which works because the copied
 * Strings are immutable.
 */
package com.gartador.stocktrader.ui.entity;

public class Portfolio extends Entity{
	
	/**
	 * All 29 fields share the "--" default, but a setter can still store null or an empty string,
	 * and nothing here turns those back into "--".
	 */
	private String acct= "--";
	private String ccy= "--";
	private String date= "--";
	private String PT= "--";
	private String wac= "--";
	private String name= "--";
	private String qty= "--";
	private String amt= "--";
	private String profit= "--";
	private String code= "--";;
	private String fcode= "--";;
	private String mkt= "--";;
	private String last= "--";;
	private String mktval= "--";;
	private String sellQty= "--";;
	private String fee= "--";;
	private String es= "--";;
	private String profit_local= "--";;
	private String contract= "--";;
	private String fx= "--";;
	private String sellPrice= "--";;
	private String estdfees= "--";;
	private String perprofit= "--";;
	private String action= "--";;
	private String actionType= "--";;
	private String prev= "--";;
	private String mvPrev= "--";;
	private String proceed= "--";;
	private String openContract= "--";;
	
	public String getAcct() {
		return acct;
	}
	public String getAction() {
		return action;
	}
	public String getActionType() {
		return actionType;
	}
	public String getAmt() {
		return amt;
	}
	public String getCcy() {
		return ccy;
	}
	public String getCode() {
		return code;
	}
	public String getContract() {
		return contract;
	}
	public String getDate() {
		return date;
	}
	public String getEs() {
		return es;
	}
	public String getEstdfees() {
		return estdfees;
	}
	public String getFcode() {
		return fcode;
	}
	public String getFee() {
		return fee;
	}
	public String getFx() {
		return fx;
	}
	public String getLast() {
		return last;
	}
	public String getMkt() {
		return mkt;
	}
	public String getMktval() {
		return mktval;
	}
	public String getMvPrev() {
		return mvPrev;
	}
	public String getName() {
		return name;
	}
	public String getOpenContract() {
		return openContract;
	}
	public String getPT() {
		return PT;
	}
	public String getPerprofit() {
		return perprofit;
	}
	public String getPrev() {
		return prev;
	}
	public String getProceed() {
		return proceed;
	}
	public String getProfit() {
		return profit;
	}
	public String getProfit_local() {
		return profit_local;
	}
	public String getQty() {
		return qty;
	}
	public String getSellPrice() {
		return sellPrice;
	}
	public String getSellQty() {
		return sellQty;
	}
	public String getWac() {
		return wac;
	}
	public void setAcct(String acct) {
		this.acct = acct;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	public void setAmt(String amt) {
		this.amt = amt;
	}
	public void setCcy(String ccy) {
		this.ccy = ccy;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setContract(String contract) {
		this.contract = contract;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setEs(String es) {
		this.es = es;
	}
	public void setEstdfees(String estdfees) {
		this.estdfees = estdfees;
	}
	public void setFcode(String fcode) {
		this.fcode = fcode;
	}
	public void setFee(String fee) {
		this.fee = fee;
	}
	public void setFx(String fx) {
		this.fx = fx;
	}
	public void setLast(String last) {
		this.last = last;
	}
	public void setMkt(String mkt) {
		this.mkt = mkt;
	}
	public void setMktval(String mktval) {
		this.mktval = mktval;
	}
	public void setMvPrev(String mvPrev) {
		this.mvPrev = mvPrev;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setOpenContract(String openContract) {
		this.openContract = openContract;
	}
	/**
	 * The parameter is named pT, so the bare PT on the next line can only mean the field; renaming
	 * the parameter to PT would make the assignment write the parameter to itself.
	 */
	public void setPT(String pT) {
		PT = pT;
	}
	public void setPerprofit(String perprofit) {
		this.perprofit = perprofit;
	}
	public void setPrev(String prev) {
		this.prev = prev;
	}
	public void setProceed(String proceed) {
		this.proceed = proceed;
	}
	public void setProfit(String profit) {
		this.profit = profit;
	}
	public void setProfit_local(String profit_local) {
		this.profit_local = profit_local;
	}
	public void setQty(String qty) {
		this.qty = qty;
	}
	public void setSellPrice(String sellPrice) {
		this.sellPrice = sellPrice;
	}
	public void setSellQty(String sellQty) {
		this.sellQty = sellQty;
	}
	public void setWac(String wac) {
		this.wac = wac;
	}
	/**
	 * Leaves every field at "--"; callers can fill the row through the setters in any order, since
	 * no setter reads another field.
	 */
	public Portfolio(){		
	}
	/**
	 * Copies each of the 29 fields through its getter, in an order that differs from the field
	 * declarations, so a field added to the class must also be added here or the copy keeps "--"
	 * for it. Only this class's fields are copied; the implicit super() call builds the Entity
	 * part through its own no-argument constructor. Passing null throws NullPointerException at
	 * the first getter call.
	 */
	public Portfolio(Portfolio port){
		this.acct = port.getAcct();
		this.ccy = port.getCcy();
		this.date = port.getDate();
		this.PT = port.getPT();
		this.wac = port.getWac();
		this.name = port.getName();
		this.qty = port.getQty();
		this.amt = port.getAmt();
		this.profit = port.getProfit();
		this.code = port.getCode();
		this.fcode = port.getFcode();
		this.mkt = port.getMkt();
		this.last = port.getLast();
		this.mktval = port.getMktval();
		this.fee = port.getFee();
		this.es = port.getEs();
		this.profit_local = port.getProfit_local();
		this.contract = port.getContract();
		this.fx = port.getFx();
		this.sellPrice = port.getSellPrice();
		this.estdfees = port.getEstdfees();
		this.perprofit = port.getPerprofit();
		this.action = port.getAction();
		this.sellQty = port.getSellQty();
		this.actionType = port.getActionType();
		this.prev = port.getPrev();
		this.mvPrev = port.getMvPrev();
		this.proceed = port.getProceed();
		this.openContract = port.getOpenContract();		
	}
}
