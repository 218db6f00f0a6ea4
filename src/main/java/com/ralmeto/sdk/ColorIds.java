package com.ralmeto.sdk;

/**
 * Colour resource ids of the SDK tables and filter dialog, taken from R.color like the other Ids
 * classes hold theirs.
 */
public final class ColorIds {

    public static final int bear_color = R.color.bear_color;
    public static final int black = R.color.black;
    public static final int bull_color = R.color.bull_color;
    public static final int none_color = R.color.none_color;
    public static final int ralmeto_table_header_fg = R.color.ralmeto_table_header_fg;
    public static final int ralmeto_table_row_fg = R.color.ralmeto_table_row_fg;
}
