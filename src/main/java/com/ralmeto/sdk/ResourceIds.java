/*
 * Holds a flat table of named int constants and nothing else: no methods, no state beyond the
 * fields. Names run in alphabetical order and the values rise with them, so every value is
 * distinct. Some neighbouring values have gaps between them, for example 2131886234 then
 * 2131886237, and 2131886240 then 2131886300. Every field is static final with a literal value, so
 * Java copies it into each class that reads it at compile time. A changed value here reaches a
 * caller only after that caller is recompiled.
 */
package com.ralmeto.sdk;

/**
 * Final, so it cannot be subclassed. It declares no constructor, so the compiler adds a public
 * one, though every member is static and nothing here needs an instance.
 */
public final class ResourceIds {
  /**
   * From here the values step by exactly one per name, up to abc_toolbar_collapse_description at
   * 2131886234. 2131886235 and 2131886236 belong to no name in this class.
   */
  public static final int abc_action_bar_home_description = 2131886208;
  public static final int abc_action_bar_up_description = 2131886209;
  public static final int abc_action_menu_overflow_description = 2131886210;
  public static final int abc_action_mode_done = 2131886211;
  public static final int abc_activity_chooser_view_see_all = 2131886212;
  public static final int abc_activitychooserview_choose_application = 2131886213;
  public static final int abc_capital_off = 2131886214;
  public static final int abc_capital_on = 2131886215;
  public static final int abc_menu_alt_shortcut_label = 2131886216;
  public static final int abc_menu_ctrl_shortcut_label = 2131886217;
  public static final int abc_menu_delete_shortcut_label = 2131886218;
  public static final int abc_menu_enter_shortcut_label = 2131886219;
  public static final int abc_menu_function_shortcut_label = 2131886220;
  public static final int abc_menu_meta_shortcut_label = 2131886221;
  public static final int abc_menu_shift_shortcut_label = 2131886222;
  public static final int abc_menu_space_shortcut_label = 2131886223;
  public static final int abc_menu_sym_shortcut_label = 2131886224;
  public static final int abc_prepend_shortcut_label = 2131886225;
  public static final int abc_search_hint = 2131886226;
  public static final int abc_searchview_description_clear = 2131886227;
  public static final int abc_searchview_description_query = 2131886228;
  public static final int abc_searchview_description_search = 2131886229;
  public static final int abc_searchview_description_submit = 2131886230;
  public static final int abc_searchview_description_voice = 2131886231;
  public static final int abc_shareactionprovider_share_with = 2131886232;
  public static final int abc_shareactionprovider_share_with_application = 2131886233;
  public static final int abc_toolbar_collapse_description = 2131886234;
  /**
   * app_name through bottomsheet_action_expand_halfway form one consecutive run from 2131886237 to
   * 2131886240, and the next name jumps to 2131886300. Don't work out one value from a neighbour's
   * value; always read the named field.
   */
  public static final int app_name = 2131886237;
  public static final int appbar_scrolling_view_behavior = 2131886238;
  public static final int bottom_sheet_behavior = 2131886239;
  public static final int bottomsheet_action_expand_halfway = 2131886240;
  /**
   * From here the gaps are irregular: 2131886304 is followed by 2131886314, and 2131886315 by
   * 2131886326. Being next to each other in the list does not mean being next to each other in
   * value.
   */
  public static final int character_counter_content_description = 2131886300;
  public static final int character_counter_overflowed_content_description = 2131886301;
  public static final int character_counter_pattern = 2131886302;
  public static final int chip_text = 2131886303;
  public static final int clear_text_end_icon_content_description = 2131886304;
  public static final int default_cell = 2131886314;
  public static final int default_header = 2131886315;
  public static final int error_icon_content_description = 2131886326;
  public static final int exposed_dropdown_menu_content_description = 2131886328;
  public static final int fab_transformation_scrim_behavior = 2131886329;
  public static final int fab_transformation_sheet_behavior = 2131886330;
  public static final int hello_blank_fragment = 2131886342;
  public static final int hide_bottom_view_on_scroll_behavior = 2131886343;
  public static final int host_path = 2131886344;
  public static final int icon_content_description = 2131886345;
  public static final int item_view_role_description = 2131886346;
  /**
   * These two label_ values sit far below the title_market_alerts and title_market_dividends
   * values, 2131886618 and 2131886619. Alphabetical order, not any pairing by meaning, decides
   * where each name falls.
   */
  public static final int label_market_alerts = 2131886417;
  public static final int label_market_dividends = 2131886418;
  /**
   * The material_ names run unbroken from 2131886508 to 2131886527. The mtrl_ and nav_ names that
   * follow run unbroken from 2131886530 to 2131886566.
   */
  public static final int material_clock_display_divider = 2131886508;
  public static final int material_clock_toggle_content_description = 2131886509;
  public static final int material_hour_selection = 2131886510;
  public static final int material_hour_suffix = 2131886511;
  public static final int material_minute_selection = 2131886512;
  public static final int material_minute_suffix = 2131886513;
  public static final int material_motion_easing_accelerated = 2131886514;
  public static final int material_motion_easing_decelerated = 2131886515;
  public static final int material_motion_easing_emphasized = 2131886516;
  public static final int material_motion_easing_linear = 2131886517;
  public static final int material_motion_easing_standard = 2131886518;
  public static final int material_slider_range_end = 2131886519;
  public static final int material_slider_range_start = 2131886520;
  public static final int material_timepicker_am = 2131886521;
  public static final int material_timepicker_clock_mode_description = 2131886522;
  public static final int material_timepicker_hour = 2131886523;
  public static final int material_timepicker_minute = 2131886524;
  public static final int material_timepicker_pm = 2131886525;
  public static final int material_timepicker_select_time = 2131886526;
  public static final int material_timepicker_text_input_mode_description = 2131886527;
  public static final int mtrl_badge_numberless_content_description = 2131886530;
  public static final int mtrl_chip_close_icon_content_description = 2131886531;
  public static final int mtrl_exceed_max_badge_number_content_description = 2131886532;
  public static final int mtrl_exceed_max_badge_number_suffix = 2131886533;
  public static final int mtrl_picker_a11y_next_month = 2131886534;
  public static final int mtrl_picker_a11y_prev_month = 2131886535;
  public static final int mtrl_picker_announce_current_selection = 2131886536;
  public static final int mtrl_picker_cancel = 2131886537;
  public static final int mtrl_picker_confirm = 2131886538;
  public static final int mtrl_picker_date_header_selected = 2131886539;
  public static final int mtrl_picker_date_header_title = 2131886540;
  public static final int mtrl_picker_date_header_unselected = 2131886541;
  public static final int mtrl_picker_day_of_week_column_header = 2131886542;
  public static final int mtrl_picker_invalid_format = 2131886543;
  public static final int mtrl_picker_invalid_format_example = 2131886544;
  public static final int mtrl_picker_invalid_format_use = 2131886545;
  public static final int mtrl_picker_invalid_range = 2131886546;
  public static final int mtrl_picker_navigate_to_year_description = 2131886547;
  public static final int mtrl_picker_out_of_range = 2131886548;
  public static final int mtrl_picker_range_header_only_end_selected = 2131886549;
  public static final int mtrl_picker_range_header_only_start_selected = 2131886550;
  public static final int mtrl_picker_range_header_selected = 2131886551;
  public static final int mtrl_picker_range_header_title = 2131886552;
  public static final int mtrl_picker_range_header_unselected = 2131886553;
  public static final int mtrl_picker_save = 2131886554;
  public static final int mtrl_picker_text_input_date_hint = 2131886555;
  public static final int mtrl_picker_text_input_date_range_end_hint = 2131886556;
  public static final int mtrl_picker_text_input_date_range_start_hint = 2131886557;
  public static final int mtrl_picker_text_input_day_abbr = 2131886558;
  public static final int mtrl_picker_text_input_month_abbr = 2131886559;
  public static final int mtrl_picker_text_input_year_abbr = 2131886560;
  public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131886561;
  public static final int mtrl_picker_toggle_to_day_selection = 2131886562;
  public static final int mtrl_picker_toggle_to_text_input_mode = 2131886563;
  public static final int mtrl_picker_toggle_to_year_selection = 2131886564;
  public static final int nav_app_bar_navigate_up_description = 2131886565;
  public static final int nav_app_bar_open_drawer_description = 2131886566;
  public static final int next = 2131886568;
  public static final int password_toggle_content_description = 2131886576;
  public static final int path_password_eye = 2131886578;
  public static final int path_password_eye_mask_strike_through = 2131886579;
  public static final int path_password_eye_mask_visible = 2131886580;
  public static final int path_password_strike_through = 2131886581;
  public static final int search_menu_title = 2131886586;
  public static final int sortable_indicator_content_description = 2131886605;
  public static final int status_bar_notification_info_overflow = 2131886606;
  /**
   * The ten title_ constants form one unbroken run, from 2131886614 to 2131886623.
   */
  public static final int title_chart = 2131886614;
  public static final int title_dividend = 2131886615;
  public static final int title_home = 2131886616;
  public static final int title_market = 2131886617;
  public static final int title_market_alerts = 2131886618;
  public static final int title_market_dividends = 2131886619;
  public static final int title_refresh = 2131886620;
  public static final int title_search = 2131886621;
  public static final int title_sector_info = 2131886622;
  public static final int title_trade_focus = 2131886623;
  /**
   * The four url__ constants are consecutive, from 2131886634 to 2131886637, and hold the highest
   * values in the class.
   */
  public static final int url__alert_poll = 2131886634;
  public static final int url__pl = 2131886635;
  public static final int url__rule_def = 2131886636;
  public static final int url__wl = 2131886637;
}
