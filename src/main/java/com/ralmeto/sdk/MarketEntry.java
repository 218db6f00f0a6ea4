package com.ralmeto.sdk;

/**
 * One row of a market spinner: a display name and a drawable id, 0 meaning no icon. toString
 * returns the name, which the spinner listeners map back to a market id.
 */
public class MarketEntry {
    private final String name;
    private final int drawableId;

    public MarketEntry(String name, int drawableId) {
        this.name = name;
        this.drawableId = drawableId;
    }

    public String getName() {
        return name;
    }

    public int getDrawableId() {
        return drawableId;
    }

    @Override
    public String toString() {
        return name;
    }
}
