/*
 * Copies R.layout entries into public static final int fields, so callers can inflate the SDK's
 * layouts through this class. The class has no behaviour of its own.
 */
package com.ralmeto.sdk;

/**
 * Layout resource ids of the SDK fragments, dialogs and spinner rows, taken from R.layout.
 */
public final class LayoutIds {

    public static final int alerts_custom_spinner = R.layout.alerts_custom_spinner;
    public static final int custom_progress_dialog = R.layout.custom_progress_dialog;
    public static final int fragment_alert_filter = R.layout.fragment_alert_filter;
    public static final int fragment_chart = R.layout.fragment_chart;
    public static final int fragment_market_alerts = R.layout.fragment_market_alerts;
    public static final int fragment_market_dividends = R.layout.fragment_market_dividends;
    /**
     * Each field is set from the R.layout entry of the same name and kept in name order.
     */
    public static final int spinner_dividend = R.layout.spinner_dividend;
    public static final int spinner_dividend_dropdown = R.layout.spinner_dividend_dropdown;
    public static final int spinner_market = R.layout.spinner_market;
    public static final int spinner_market_dropdown = R.layout.spinner_market_dropdown;
}
