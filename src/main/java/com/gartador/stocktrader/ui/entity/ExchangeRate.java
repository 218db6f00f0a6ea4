/*
 * Holds one exchange-rate row as strings: currency code, description, unit, bid rate and offer
 * rate. All start as "--"; rates are stored as text and never converted or compared here.
 */
package com.gartador.stocktrader.ui.entity;

public class ExchangeRate extends Entity {
    private String curcode = "--";
    private String desc = "--";
    private String unit = "--";
    private String bidrate = "--";
    private String offerrate = "--";

    /**
     * Entity's no-argument constructor gives recordID "0" and isFromLG false.
     */
    public ExchangeRate() {
        super();
    }

    public String getBidrate() {
        return bidrate;
    }

    public String getCurcode() {
        return curcode;
    }

    public String getDesc() {
        return desc;
    }

    public String getOfferrate() {
        return offerrate;
    }

    public String getUnit() {
        return unit;
    }

    public void setBidrate(String bidrate) {
        this.bidrate = bidrate;
    }

    public void setCurcode(String curcode) {
        this.curcode = curcode;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setOfferrate(String offerrate) {
        this.offerrate = offerrate;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
