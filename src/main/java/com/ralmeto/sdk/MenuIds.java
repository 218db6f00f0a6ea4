/*
 * Holds eight named int constants whose values rise by one per field, in the names' alphabetical
 * order, from 2131623936 to 2131623943.
 */
package com.ralmeto.sdk;

public final class MenuIds {

    public static final int bottom_nav_menu = 2131623936;
    public static final int table_header_menu_1 = 2131623937;
    public static final int table_header_menu_2 = 2131623938;
    public static final int top_menu_chart = 2131623939;
    public static final int top_menu_dividend = 2131623940;
    public static final int top_menu_mkt_alerts = 2131623941;
    public static final int top_menu_mkt_dividends = 2131623942;
    public static final int top_menu_sector_info = 2131623943;

}
