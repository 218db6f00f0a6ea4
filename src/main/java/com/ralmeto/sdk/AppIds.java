/*
 * Copies R.id values into public static final int fields, so callers can reach the SDK's view and
 * menu ids through this one class. The class has no methods and is never instantiated here. Each
 * field simply repeats the R.id entry of the same name.
 */
package com.ralmeto.sdk;

/**
 * View and menu item ids of the SDK screens. Each value is the R.id constant of the view or item
 * its name gives, so these are compile-time constants like the other Ids classes.
 */
public final class AppIds {

    /**
     * Fields are kept in name order. Renaming an id resource means changing both the field and the
     * R.id reference it copies.
     */
    public static final int action_refresh = R.id.action_refresh;
    public static final int action_search = R.id.action_search;
    public static final int action_spinner_dividend = R.id.action_spinner_dividend;
    public static final int alert_close_filter = R.id.alert_close_filter;
    public static final int alert_header_min_str_sig = R.id.alert_header_min_str_sig;
    public static final int alert_header_rules = R.id.alert_header_rules;
    public static final int alert_loading_progress = R.id.alert_loading_progress;
    public static final int alert_view_layout = R.id.alert_view_layout;
    public static final int alerts_table_view = R.id.alerts_table_view;
    public static final int alerts_trainer_text_view = R.id.alerts_trainer_text_view;
    public static final int cnx_top_toolbar = R.id.cnx_top_toolbar;
    public static final int custom_search_toolbar = R.id.custom_search_toolbar;
    public static final int custom_search_view_edit_text = R.id.custom_search_view_edit_text;
    public static final int dividend_loading_progress = R.id.dividend_loading_progress;
    public static final int dividend_table_view = R.id.dividend_table_view;
    public static final int menu_item_signal = R.id.menu_item_signal;
    public static final int menu_item_strength = R.id.menu_item_strength;
    /**
     * The mkt_-prefixed ids are separate resources from action_refresh, action_search and
     * action_spinner_dividend above. A lookup with one of them does not find a view or menu item
     * declared with the other.
     */
    public static final int mkt_alerts_action_refresh = R.id.mkt_alerts_action_refresh;
    public static final int mkt_alerts_action_spinner_market = R.id.mkt_alerts_action_spinner_market;
    public static final int mkt_dividends_action_refresh = R.id.mkt_dividends_action_refresh;
    public static final int mkt_dividends_action_spinner_dividend = R.id.mkt_dividends_action_spinner_dividend;
    public static final int mkt_dividends_action_spinner_market = R.id.mkt_dividends_action_spinner_market;
    public static final int mkt_dividends_search_view = R.id.mkt_dividends_search_view;
    public static final int mss_seek_bar = R.id.mss_seek_bar;
    public static final int rules_container = R.id.rules_container;
    /**
     * spinner_item, spinner_item_text and their _dropdown variants are separate ids. Code that
     * finds a view inside a spinner row must use the id its layout declares.
     */
    public static final int spinner_item = R.id.spinner_item;
    public static final int spinner_item_dividend = R.id.spinner_item_dividend;
    public static final int spinner_item_dividend_dropdown = R.id.spinner_item_dividend_dropdown;
    public static final int spinner_item_image_dropdown = R.id.spinner_item_image_dropdown;
    public static final int spinner_item_text = R.id.spinner_item_text;
    public static final int spinner_item_text_dropdown = R.id.spinner_item_text_dropdown;
}
