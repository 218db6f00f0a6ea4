/*
 * Defines a table of named int constants that other code reads by name instead of repeating the
 * numbers. Each field is public static final with a constant initializer, so javac copies the
 * value into every class that reads it, and those classes must be recompiled to see a changed
 * value. The values rise in the same order as the names sort alphabetically.
 */
package com.ralmeto.sdk;

/**
 * Being final, the class cannot be subclassed. Since it declares no constructor, Java gives it a
 * public no-argument one, and an instance carries no state of its own.
 */
public final class DimenIds {

    /**
     * From this entry through design_tab_indicator_anim_duration_ms, the values go up by exactly
     * one per field, for example 2131427332 and then 2131427333.
     */
    public static final int abc_config_activityDefaultDur = 2131427332;
    public static final int abc_config_activityShortDur = 2131427333;
    public static final int app_bar_elevation_anim_duration = 2131427334;
    public static final int bottom_sheet_slide_duration = 2131427335;
    public static final int cancel_button_image_alpha = 2131427336;
    public static final int config_navAnimTime = 2131427337;
    public static final int config_tooltipAnimTime = 2131427338;
    public static final int design_snackbar_text_max_lines = 2131427339;
    public static final int design_tab_indicator_anim_duration_ms = 2131427340;
    /**
     * From hide_password_duration to the end of the table, the values again go up by one per
     * field, ending at 2131427369 for table_row_text_size_year.
     */
    public static final int hide_password_duration = 2131427342;
    public static final int material_motion_duration_long_1 = 2131427343;
    public static final int material_motion_duration_long_2 = 2131427344;
    public static final int material_motion_duration_medium_1 = 2131427345;
    public static final int material_motion_duration_medium_2 = 2131427346;
    public static final int material_motion_duration_short_1 = 2131427347;
    public static final int material_motion_duration_short_2 = 2131427348;
    public static final int material_motion_path = 2131427349;
    public static final int mtrl_badge_max_character_count = 2131427350;
    public static final int mtrl_btn_anim_delay_ms = 2131427351;
    public static final int mtrl_btn_anim_duration_ms = 2131427352;
    public static final int mtrl_calendar_header_orientation = 2131427353;
    public static final int mtrl_calendar_selection_text_lines = 2131427354;
    public static final int mtrl_calendar_year_selector_span = 2131427355;
    public static final int mtrl_card_anim_delay_ms = 2131427356;
    public static final int mtrl_card_anim_duration_ms = 2131427357;
    public static final int mtrl_chip_anim_duration = 2131427358;
    public static final int mtrl_tab_indicator_anim_duration_ms = 2131427359;
    public static final int show_password_duration = 2131427360;
    public static final int status_bar_notification_info_maxnum = 2131427361;
    public static final int table_header_text_size = 2131427362;

    /**
     * The table_row_text_size_ group continues the sequence from table_header_text_size. A new
     * entry needs a value not already used here: a switch with both constants as case labels would
     * not compile, and a comparison could not tell the names apart.
     */
    public static final int table_row_text_size_amount = 2131427363;
    public static final int table_row_text_size_date = 2131427364;
    public static final int table_row_text_size_rule = 2131427365;
    public static final int table_row_text_size_stock_market = 2131427366;
    public static final int table_row_text_size_stock_name = 2131427367;
    public static final int table_row_text_size_time = 2131427368;
    public static final int table_row_text_size_year = 2131427369;
}
