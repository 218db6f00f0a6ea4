/*
 * Holds one margin valuation row as strings. One group describes a holding: type, name, quantity,
 * outstanding buy and sell, balance quantity, valuation price and amount, and percent. A second
 * group holds capped balance quantity, price and amount, plus ledger, deposit, credit, interest,
 * balance and available amounts. Nothing is computed here: valAmt is not derived from balQty and
 * valPrice, and avail is not derived from the ledger figures. Every getter returns the last string
 * stored. Entity's setValue reaches each field by name, e.g. "osSell" calls setOsSell.
 */
package com.gartador.stocktrader.ui.entity;

public class MarginVal extends Entity {
    private String type = "--";
    private String name = "--";
    private String qty = "--";
    private String osBuy = "--";
    private String osSell = "--";
    private String balQty = "--";
    private String valPrice = "--";
    private String valAmt = "--";
    /**
     * Stored as given; no percent sign or rounding is added.
     */
    private String percent = "--";

    private String balQtyCap = "--";
    /**
     * valPriceCap and valAmtCap start empty rather than "--", so when unset they show blank while
     * balQtyCap shows a dash.
     */
    private String valPriceCap = "";
    private String valAmtCap = "";
    /**
     * Ledger through avail also default to "--" and are independent of the per-holding fields
     * above.
     */
    private String ledger = "--";
    private String deposit = "--";
    private String credit = "--";
    private String interest = "--";
    private String balance = "--";
    private String avail = "--";

    public String getAvail() {
        return avail;
    }

    public String getBalQty() {
        return balQty;
    }

    public String getBalQtyCap() {
        return balQtyCap;
    }

    public String getBalance() {
        return balance;
    }

    public String getCredit() {
        return credit;
    }

    public String getDeposit() {
        return deposit;
    }

    public String getInterest() {
        return interest;
    }

    public String getLedger() {
        return ledger;
    }

    public String getName() {
        return name;
    }

    public String getOsBuy() {
        return osBuy;
    }

    public String getOsSell() {
        return osSell;
    }

    public String getPercent() {
        return percent;
    }

    public String getQty() {
        return qty;
    }

    public String getType() {
        return type;
    }

    public String getValAmt() {
        return valAmt;
    }

    public String getValAmtCap() {
        return valAmtCap;
    }

    public String getValPrice() {
        return valPrice;
    }

    public String getValPriceCap() {
        return valPriceCap;
    }

    public void setAvail(String avail) {
        this.avail = avail;
    }

    public void setBalQty(String balQty) {
        this.balQty = balQty;
    }

    public void setBalQtyCap(String balQtyCap) {
        this.balQtyCap = balQtyCap;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public void setLedger(String ledger) {
        this.ledger = ledger;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOsBuy(String osBuy) {
        this.osBuy = osBuy;
    }

    public void setOsSell(String osSell) {
        this.osSell = osSell;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValAmt(String valAmt) {
        this.valAmt = valAmt;
    }

    public void setValAmtCap(String valAmtCap) {
        this.valAmtCap = valAmtCap;
    }

    public void setValPrice(String valPrice) {
        this.valPrice = valPrice;
    }

    public void setValPriceCap(String valPriceCap) {
        this.valPriceCap = valPriceCap;
    }
}
