/*
 * Names twelve int constants whose values run consecutively from 2131296256 to 2131296267, in the
 * names' alphabetical order. As compile-time constants they are copied into the classes that read
 * them, which need recompiling after a value changes.
 */
package com.ralmeto.sdk;

public final class FontIds {

    public static final int roboto_black = 2131296256;
    public static final int roboto_blackitalic = 2131296257;
    public static final int roboto_bold = 2131296258;
    public static final int roboto_bolditalic = 2131296259;
    public static final int roboto_italic = 2131296260;
    public static final int roboto_light = 2131296261;
    public static final int roboto_lightitalic = 2131296262;
    public static final int roboto_medium = 2131296263;
    public static final int roboto_mediumitalic = 2131296264;
    public static final int roboto_regular = 2131296265;
    public static final int roboto_thin = 2131296266;
    public static final int roboto_thinitalic = 2131296267;
}
