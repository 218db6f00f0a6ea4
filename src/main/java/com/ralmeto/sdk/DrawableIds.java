/*
 * Defines named int constants, one per field, that code reads by name. All are public static final
 * ints with constant initializers, so javac copies each value into the reading class, and such a
 * class keeps the old number until it is recompiled. The values rise in the same order as the
 * names sort alphabetically, in runs that go up by one per field, so no value repeats.
 */
package com.ralmeto.sdk;

/**
 * The class is final and declares no constructor, so Java supplies a public no-argument one; an
 * instance holds no state.
 */
public final class DrawableIds {

    /**
     * The abc_ entries run without a break from 2131230727 here to 2131230812 at abc_vector_test,
     * 86 values in all. Any new entry needs a value not already in the table: a switch would
     * reject two equal case labels, and a comparison could not tell the names apart.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230727;
    public static final int abc_action_bar_item_background_material = 2131230728;
    public static final int abc_btn_borderless_material = 2131230729;
    public static final int abc_btn_check_material = 2131230730;
    public static final int abc_btn_check_material_anim = 2131230731;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230732;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230733;
    public static final int abc_btn_colored_material = 2131230734;
    public static final int abc_btn_default_mtrl_shape = 2131230735;
    public static final int abc_btn_radio_material = 2131230736;
    public static final int abc_btn_radio_material_anim = 2131230737;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230738;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230739;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230740;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230741;
    public static final int abc_cab_background_internal_bg = 2131230742;
    public static final int abc_cab_background_top_material = 2131230743;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230744;
    public static final int abc_control_background_material = 2131230745;
    public static final int abc_dialog_material_background = 2131230746;
    public static final int abc_edit_text_material = 2131230747;
    public static final int abc_ic_ab_back_material = 2131230748;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230749;
    public static final int abc_ic_clear_material = 2131230750;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230751;
    public static final int abc_ic_go_search_api_material = 2131230752;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230753;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230754;
    public static final int abc_ic_menu_overflow_material = 2131230755;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230756;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230757;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230758;
    public static final int abc_ic_search_api_material = 2131230759;
    public static final int abc_ic_star_black_16dp = 2131230760;
    public static final int abc_ic_star_black_36dp = 2131230761;
    public static final int abc_ic_star_black_48dp = 2131230762;
    public static final int abc_ic_star_half_black_16dp = 2131230763;
    public static final int abc_ic_star_half_black_36dp = 2131230764;
    public static final int abc_ic_star_half_black_48dp = 2131230765;
    public static final int abc_ic_voice_search_api_material = 2131230766;
    public static final int abc_item_background_holo_dark = 2131230767;
    public static final int abc_item_background_holo_light = 2131230768;
    public static final int abc_list_divider_material = 2131230769;
    public static final int abc_list_divider_mtrl_alpha = 2131230770;
    public static final int abc_list_focused_holo = 2131230771;
    public static final int abc_list_longpressed_holo = 2131230772;
    public static final int abc_list_pressed_holo_dark = 2131230773;
    public static final int abc_list_pressed_holo_light = 2131230774;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230775;
    public static final int abc_list_selector_background_transition_holo_light = 2131230776;
    public static final int abc_list_selector_disabled_holo_dark = 2131230777;
    public static final int abc_list_selector_disabled_holo_light = 2131230778;
    public static final int abc_list_selector_holo_dark = 2131230779;
    public static final int abc_list_selector_holo_light = 2131230780;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230781;
    public static final int abc_popup_background_mtrl_mult = 2131230782;
    public static final int abc_ratingbar_indicator_material = 2131230783;
    public static final int abc_ratingbar_material = 2131230784;
    public static final int abc_ratingbar_small_material = 2131230785;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230786;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230787;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230788;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230789;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230790;
    public static final int abc_seekbar_thumb_material = 2131230791;
    public static final int abc_seekbar_tick_mark_material = 2131230792;
    public static final int abc_seekbar_track_material = 2131230793;
    public static final int abc_spinner_mtrl_am_alpha = 2131230794;
    public static final int abc_spinner_textfield_background_material = 2131230795;
    public static final int abc_switch_thumb_material = 2131230796;
    public static final int abc_switch_track_mtrl_alpha = 2131230797;
    public static final int abc_tab_indicator_material = 2131230798;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230799;
    public static final int abc_text_cursor_material = 2131230800;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230801;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230802;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230803;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230804;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230805;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230806;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230807;
    public static final int abc_textfield_default_mtrl_alpha = 2131230808;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230809;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230810;
    public static final int abc_textfield_search_material = 2131230811;
    public static final int abc_vector_test = 2131230812;
    /**
     * The two password entries form a short run, 2131230826 and 2131230827.
     */
    public static final int avd_hide_password = 2131230826;
    public static final int avd_show_password = 2131230827;
    /**
     * The four checkbox entries run from 2131230865 to 2131230868, in the order that alphabetical
     * sorting of their names gives.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230865;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230866;
    public static final int btn_checkbox_unchecked_mtrl = 2131230867;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230868;
    /**
     * The radio entries follow the same pattern, with 2131230876 to 2131230879.
     */
    public static final int btn_radio_off_mtrl = 2131230876;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230877;
    public static final int btn_radio_on_mtrl = 2131230878;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230879;
    /**
     * The three cnx_ entries run from 2131230893 to 2131230895.
     */
    public static final int cnx_circle_progressbar = 2131230893;
    public static final int cnx_divider = 2131230894;
    public static final int cnx_rounded_rectangle_search_view = 2131230895;
    /**
     * The five design_ entries run from 2131230900 to 2131230904.
     */
    public static final int design_fab_background = 2131230900;
    public static final int design_ic_visibility = 2131230901;
    public static final int design_ic_visibility_off = 2131230902;
    public static final int design_password_eye = 2131230903;
    public static final int design_snackbar_background = 2131230904;
    /**
     * From ic_baseline_attach_money_24 to ic_clock_black_24dp, the values climb by one, from
     * 2131230926 to 2131230936.
     */
    public static final int ic_baseline_attach_money_24 = 2131230926;
    public static final int ic_baseline_pie_chart_24 = 2131230927;
    public static final int ic_baseline_search_24 = 2131230928;
    public static final int ic_button_back = 2131230929;
    public static final int ic_button_close = 2131230930;
    public static final int ic_button_draw_chart = 2131230931;
    public static final int ic_button_next = 2131230932;
    public static final int ic_button_refresh = 2131230933;
    public static final int ic_button_search = 2131230934;
    public static final int ic_chart_off = 2131230935;
    public static final int ic_clock_black_24dp = 2131230936;
    public static final int ic_dashboard_black_24dp = 2131230938;
    public static final int ic_dividend_off = 2131230940;
    public static final int ic_home_black_24dp = 2131230942;
    public static final int ic_keyboard_black_24dp = 2131230943;
    /**
     * From ic_launcher_background through ic_market_us, sixteen values run without a break, from
     * 2131230945 to 2131230960. This run covers every ic_market_ entry.
     */
    public static final int ic_launcher_background = 2131230945;
    public static final int ic_launcher_foreground = 2131230946;
    public static final int ic_launcher_red_foreground = 2131230947;
    public static final int ic_market_alerts_off = 2131230948;
    public static final int ic_market_blackwell = 2131230949;
    public static final int ic_market_bursa = 2131230950;
    public static final int ic_market_close = 2131230951;
    public static final int ic_market_dividends_off = 2131230952;
    public static final int ic_market_hkse = 2131230953;
    public static final int ic_market_huobi = 2131230954;
    public static final int ic_market_india = 2131230955;
    public static final int ic_market_jsx = 2131230956;
    public static final int ic_market_pse = 2131230957;
    public static final int ic_market_set = 2131230958;
    public static final int ic_market_sgx = 2131230959;
    public static final int ic_market_us = 2131230960;
    /**
     * The ic_mtrl_ entries and ic_notifications_black_24dp run from 2131230962 to 2131230966.
     */
    public static final int ic_mtrl_checked_circle = 2131230962;
    public static final int ic_mtrl_chip_checked_black = 2131230963;
    public static final int ic_mtrl_chip_checked_circle = 2131230964;
    public static final int ic_mtrl_chip_close_circle = 2131230965;
    public static final int ic_notifications_black_24dp = 2131230966;
    public static final int ic_sector_info_off = 2131230968;
    public static final int ic_spinner_arrow_drop_down_28 = 2131230970;
    /**
     * item_bottom_nav stands alone at 2131231031, well above the ic_ entries.
     */
    public static final int item_bottom_nav = 2131231031;
    /**
     * The ten material_ entries run from 2131231054 to 2131231063.
     */
    public static final int material_cursor_drawable = 2131231054;
    public static final int material_ic_calendar_black_24dp = 2131231055;
    public static final int material_ic_clear_black_24dp = 2131231056;
    public static final int material_ic_edit_black_24dp = 2131231057;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231058;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131231059;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131231060;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231061;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231062;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231063;
    /**
     * The mtrl_ entries climb by one from 2131231068 to 2131231075, and then continue at
     * 2131231077 and 2131231078 with navigation_empty_icon.
     */
    public static final int mtrl_dialog_background = 2131231068;
    public static final int mtrl_dropdown_arrow = 2131231069;
    public static final int mtrl_ic_arrow_drop_down = 2131231070;
    public static final int mtrl_ic_arrow_drop_up = 2131231071;
    public static final int mtrl_ic_cancel = 2131231072;
    public static final int mtrl_ic_error = 2131231073;
    public static final int mtrl_navigation_bar_item_background = 2131231074;
    public static final int mtrl_popupmenu_background = 2131231075;
    public static final int mtrl_tabs_default_indicator = 2131231077;
    public static final int navigation_empty_icon = 2131231078;
    /**
     * The notification_ and notify_ entries run together from 2131231080 to 2131231091, twelve
     * values in all.
     */
    public static final int notification_action_background = 2131231080;
    public static final int notification_bg = 2131231081;
    public static final int notification_bg_low = 2131231082;
    public static final int notification_bg_low_normal = 2131231083;
    public static final int notification_bg_low_pressed = 2131231084;
    public static final int notification_bg_normal = 2131231085;
    public static final int notification_bg_normal_pressed = 2131231086;
    public static final int notification_icon_background = 2131231087;
    public static final int notification_template_icon_bg = 2131231088;
    public static final int notification_template_icon_low_bg = 2131231089;
    public static final int notification_tile_bg = 2131231090;
    public static final int notify_panel_notification_icon_bg = 2131231091;
    /**
     * The two rounded_rectangle entries pair up at 2131231103 and 2131231104.
     */
    public static final int rounded_rectangle = 2131231103;
    public static final int rounded_rectangle_grey_search_view = 2131231104;
    public static final int test_custom_background = 2131231122;
    /**
     * The two tooltip entries pair up at 2131231134 and 2131231135, the highest values in the
     * table.
     */
    public static final int tooltip_frame_dark = 2131231134;
    public static final int tooltip_frame_light = 2131231135;

}
