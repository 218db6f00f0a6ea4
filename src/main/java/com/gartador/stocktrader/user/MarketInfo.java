/*
 * Holds one market's state. In this document, UserSettings.applyMarketJson creates it from a
 * market JSON object, stores the raw object and sets the delay, cash, hidden, closed and visible
 * flags and the filters. The constructor fixes the market id and starts with an empty accounts
 * map, the Delay quote mode and most Boolean flags false. The lists, currency, code and name stay
 * null until set. Getters hand back the stored objects themselves, so changes made through them
 * affect this instance.
 */
package com.gartador.stocktrader.user;

import app.core.Trading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MarketInfo {
    /**
     * Maps a string key to UserFlags. It is created empty here and filled only through the map
     * that getAccounts returns.
     */
    private Map<String, UserFlags> accounts;
    private ArrayList<String> positions;
    private ArrayList<String> orders;
    private ArrayList<String> stockCodes;
    private ArrayList<String> tradableCodes;
    private ArrayList<String> filters;
    private ArrayList<String> cashAccounts;
    private ArrayList<String> watchlist;
    private ArrayList<String> indexCodes;

    private String currency;
    private Trading.QuoteMode priceMode;
    private String marketId;
    private String marketCode;
    private String marketName;
    private Boolean active;
    private Boolean subscribed;
    private Boolean expired;
    private Boolean hasDelay;
    private Boolean hidden;
    private Boolean closed;
    private Boolean visible;
    private Boolean ready;

    private Boolean cashOnly;

    /**
     * The full JSON object the market was built from, kept as given.
     */
    private JSONObject marketJson;

    public MarketInfo(String id) {
        marketId = id;
        accounts = new HashMap<>();
        priceMode = Trading.QuoteMode.Delay;
        // These boxed Booleans start false, so their getters return false rather than null before
        // any setter runs; cashOnly is not included.
        active = subscribed = expired = hasDelay = hidden = closed = ready = visible = false;
        // cashOnly is assigned here only for the DR account type. For any other type it stays null
        // unless setCashOnly is called.
        if (Trading.accountType == Trading.AccountType.DR) { cashOnly = false; }
    }

    public void setMarketJson(JSONObject json) { marketJson = json; }
    public void setHasDelay(Boolean b) { hasDelay = b; }
    public void setCashOnly(Boolean b) { cashOnly = b; }
    public void setHidden(Boolean b) { hidden = b; }
    public void setClosed(Boolean b) { closed = b; }
    public void setVisible(Boolean b) { visible = b; }
    public void setPositions(ArrayList<String> positions) { this.positions = positions; }
    public void setOrders(ArrayList<String> orders) { this.orders = orders; }
    public void setTradableCodes(ArrayList<String> codes) { tradableCodes = codes; }
    public void setExpired(Boolean b) { expired = b; }
    public void setReady(Boolean b) { ready = b; }
    public void setActive(Boolean b) { active = b; }
    public void setSubscribed(Boolean b) { subscribed = b; }
    public void setStockCodes(ArrayList<String> stockCodes) { this.stockCodes = stockCodes; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setFilters(ArrayList<String> filters) { this.filters = filters; }

    // GETTERS
    public Map<String, UserFlags> getAccounts() { return accounts; }
    public ArrayList<String> getWatchlist() { return watchlist; }
    public Trading.QuoteMode getPriceMode() { return priceMode; }
    public String getMarketId() { return marketId; }
    public String getMarketCode() { return marketCode; }
    public String getMarketName() { return marketName; }
    public JSONObject getMarketJson() { return marketJson; }
    public Boolean getVisible() { return visible; }
    public ArrayList<String> getPositions() { return positions; }
    public ArrayList<String> getOrders() { return orders; }
    /**
     * Null until setTradableCodes runs.
     */
    public ArrayList<String> getTradableCodes() {
        return tradableCodes;
    }
    public Boolean getExpired() { return expired; }
    public Boolean getReady() { return ready; }
    public Boolean getActive() { return active; }
    public Boolean getSubscribed() { return subscribed; }
    public String getCurrency() { return currency; }
    public ArrayList<String> getFilters() { return filters; }
    public Boolean getHasDelay() { return hasDelay; }
    public Boolean getHidden() { return hidden; }
    public Boolean getClosed() { return closed; }

    // SETTERS
    public void setCashAccounts(ArrayList<String> cashAccounts) { this.cashAccounts = cashAccounts; }
    public void setIndexCodes(ArrayList<String> indexCodes) { this.indexCodes = indexCodes; }
    public void setWatchlist(ArrayList<String> watchlist) { this.watchlist = watchlist; }

    /**
     * Replaces the Delay default set by the constructor.
     */
    public void setPriceMode(Trading.QuoteMode m) { priceMode = m; }
    public void setMarketCode(String c) { marketCode = c; }
    public void setMarketName(String n) { marketName = n; }
}
