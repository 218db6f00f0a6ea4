/*
 * Holds one bid/ask quote as strings: bid price and volume, ask price and volume, and total bid
 * and ask order counts. All six start as "--" and are never parsed or compared here, so any text,
 * numeric or not, is stored and returned unchanged. Entity's setValue reaches them by field name,
 * e.g. "askVol" calls setAskVol.
 */
package com.gartador.stocktrader.ui.entity;

public class BidAsk extends Entity {
    private String bid = "--";
    private String bidVol = "--";
    private String ask = "--";
    private String askVol = "--";
    private String totalAskOrders = "--";
    private String totalBidOrders = "--";

    public String getAsk() {
        return ask;
    }

    public String getAskVol() {
        return askVol;
    }

    public String getBid() {
        return bid;
    }

    public String getBidVol() {
        return bidVol;
    }

    public String getTotalAskOrders() {
        return totalAskOrders;
    }

    public String getTotalBidOrders() {
        return totalBidOrders;
    }

    public void setAsk(String ask) {
        this.ask = ask;
    }

    public void setAskVol(String askVol) {
        this.askVol = askVol;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public void setBidVol(String bidVol) {
        this.bidVol = bidVol;
    }

    public void setTotalAskOrders(String totalAskOrders) {
        this.totalAskOrders = totalAskOrders;
    }

    public void setTotalBidOrders(String totalBidOrders) {
        this.totalBidOrders = totalBidOrders;
    }

}
