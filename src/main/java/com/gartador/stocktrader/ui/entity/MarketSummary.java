/*
 * Holds one market summary row as strings: sector name and code, volume, value, counts of rises,
 * falls and unchanged, and exchange code. setSector looks up the sector's display name through the
 * WatchListItem singleton, so its result depends on exchangeCode at the time of the call.
 */
package com.gartador.stocktrader.ui.entity;

import app.core.WatchListItem;

public class MarketSummary extends Entity {
    private String sector = "--";
    private String sectorCode = "--";
    private String volume = "--";
    private String value = "--";
    private String rises = "--";
    private String falls = "--";
    private String unchanged = "--";
    private String exchangeCode = "--";

    public MarketSummary() {
        super();
    }

    public String getExchangeCode() {
        return exchangeCode;
    }

    public String getFalls() {
        return falls;
    }

    public String getRises() {
        return rises;
    }

    public String getSector() {
        return sector;
    }

    public String getSectorCode() {
        return sectorCode;
    }

    public String getUnchanged() {
        return unchanged;
    }

    public String getValue() {
        return value;
    }

    public String getVolume() {
        return volume;
    }

    public void setExchangeCode(String exchangeCode) {
        this.exchangeCode = exchangeCode;
    }

    public void setFalls(String falls) {
        this.falls = falls;
    }

    public void setRises(String rises) {
        this.rises = rises;
    }

    /**
     * Takes a sector code, not a name. Call setExchangeCode first; otherwise the lookup receives
     * "--" as the exchange.
     */
    public void setSector(String sectorCode) {
        this.sectorCode = sectorCode;
        this.sector = WatchListItem.getInstance().getSector(sectorCode, this.exchangeCode);
    }

    /**
     * Stores only the code; the sector display name stays as it was.
     */
    public void setSectorCode(String sectorCode) {
        this.sectorCode = sectorCode;
    }

    public void setUnchanged(String unchanged) {
        this.unchanged = unchanged;
    }

    /**
     * Entity's reflective setValue("value", v) resolves to this one-String-parameter method.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }
}
