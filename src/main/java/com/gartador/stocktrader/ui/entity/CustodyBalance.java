/*
 * Holds one custody (stock holding) balance row as strings: account, date, exchange and stock
 * codes, stock name, traded currency, and the quantity and value figures from opening balance
 * through market value and last price. Every field starts as "--", so a row filled from partial
 * data still shows a dash in each missing column. Nothing is derived here: net, free and available
 * balances and market value are stored exactly as given and never checked against opening balance,
 * today's buys and sells, or last price. Entity's getValue and setValue reach these by field name,
 * e.g. getValue("tradedCcy") builds "getTradedCcy".
 */
package com.gartador.stocktrader.ui.entity;

public class CustodyBalance extends Entity {
    private String acct = "--";
    private String date = "--";
    private String exchangeCode = "--";
    private String stockCode = "--";
    private String stockName = "--";
    private String tradedCcy = "--";
    /**
     * Opening balance and today's buy and sell are kept beside netBalance; changing one does not
     * update the others.
     */
    private String openingBalance = "--";
    private String todayBuy = "--";
    private String todaySell = "--";
    private String netBalance = "--";
    private String freeBalance = "--";
    private String availableBalance = "--";
    /**
     * marketValue is not computed from last and a quantity; each is set on its own.
     */
    private String marketValue = "--";
    private String last = "--";

    /**
     * Entity's no-argument constructor gives recordID "0" and isFromLG false.
     */
    public CustodyBalance() {
        super();
    }

    public String getAcct() {
        return acct;
    }

    public String getAvailableBalance() {
        return availableBalance;
    }

    public String getDate() {
        return date;
    }

    public String getExchangeCode() {
        return exchangeCode;
    }

    public String getFreeBalance() {
        return freeBalance;
    }

    public String getLast() {
        return last;
    }

    public String getMarketValue() {
        return marketValue;
    }

    public String getNetBalance() {
        return netBalance;
    }

    public String getOpeningBalance() {
        return openingBalance;
    }

    public String getStockCode() {
        return stockCode;
    }

    public String getStockName() {
        return stockName;
    }

    public String getTodayBuy() {
        return todayBuy;
    }

    public String getTodaySell() {
        return todaySell;
    }

    public String getTradedCcy() {
        return tradedCcy;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public void setAvailableBalance(String availableBalance) {
        this.availableBalance = availableBalance;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    public void setFreeBalance(String freeBalance) {
        this.freeBalance = freeBalance;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public void setMarketValue(String marketValue) {
        this.marketValue = marketValue;
    }

    public void setNetBalance(String netBalance) {
        this.netBalance = netBalance;
    }

    public void setOpeningBalance(String openingBalance) {
        this.openingBalance = openingBalance;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    public void setStockName(String stockName) {
        this.stockName = stockName;
    }

    public void setTodayBuy(String todayBuy) {
        this.todayBuy = todayBuy;
    }

    public void setTodaySell(String todaySell) {
        this.todaySell = todaySell;
    }

    public void setTradedCcy(String tradedCcy) {
        this.tradedCcy = tradedCcy;
    }
}
