/*
 * Holds one market index quote as strings: last value, last update, area, symbol, change and
 * change percentage. It can be built empty with "--" defaults, built from a JSONObject, or filled
 * through the setters.
 */
package com.gartador.stocktrader.ui.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Indice extends Entity {

    private String lastValue;
    private String lastUpdate;
    private String indexArea;
    private String indexSymbol;
    private String change;
    private String changePercentage;

    public String getChange() {
        return change;
    }

    public String getChangePercentage() {
        return changePercentage;
    }

    public String getIndexArea() {
        return indexArea;
    }

    public String getIndexSymbol() {
        return indexSymbol;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getLastValue() {
        return lastValue;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public void setChangePercentage(String changePercentage) {
        this.changePercentage = changePercentage;
    }

    public void setIndexArea(String indexArea) {
        this.indexArea = indexArea;
    }

    public void setIndexSymbol(String indexSymbol) {
        this.indexSymbol = indexSymbol;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLastValue(String lastValue) {
        this.lastValue = lastValue;
    }

    /**
     * changePercentage is not given a default here, so it stays null until set.
     */
    public Indice() {
        this.lastValue = "--";
        this.lastUpdate = "--";
        this.indexArea = "--";
        this.indexSymbol = "--";
        this.change = "--";
    }

    /**
     * Each key is read with get and cast to String. A missing key makes org.json throw
     * JSONException, and a value stored as a number causes a ClassCastException. recordID and
     * isFromLG keep Entity's defaults.
     */
    public Indice(JSONObject object) throws JSONException {
        this.lastValue = ((String) object.get("LastValue"));
        this.changePercentage = ((String) object.get("ChangePercentage"));

        this.lastUpdate = ((String) object.get("LastUpdate"));
        this.indexArea = ((String) object.get("IndexArea"));
        this.indexSymbol = ((String) object.get("IndexSymbol"));

        this.change = ((String) object.get("Change"));
    }
}
