package com.samsung.android.fingerprint.service;

public final class R {

    public static final class anim {
        public static final int spass_errimage_default = 2130968576;
        public static final int spass_errimage_diagonal = 2130968577;
        public static final int spass_errimage_homekey = 2130968578;
        public static final int spass_errimage_left = 2130968579;
        public static final int spass_errimage_nomatch = 2130968580;
        public static final int spass_errimage_reverse = 2130968581;
        public static final int spass_errimage_right = 2130968582;
        public static final int spass_errimage_same = 2130968583;
        public static final int spass_errimage_short = 2130968584;
        public static final int spass_errimage_speed = 2130968585;
        public static final int spass_errimage_wet = 2130968586;
        public static final int spass_tween_arrow_fadeout = 2130968587;
        public static final int spass_tween_arrow_show = 2130968588;
        public static final int spass_tween_pass = 2130968589;
        public static final int spass_tween_standby_white = 2130968590;
    }

    public static final class attr {
    }

    public static final class drawable {
        public static final int btn_scroll_down_light = 2130837504;
        public static final int error_icon_default_red = 2130837505;
        public static final int error_icon_default_white = 2130837506;
        public static final int error_icon_diagonal_red = 2130837507;
        public static final int error_icon_diagonal_white = 2130837508;
        public static final int error_icon_homekey_red = 2130837509;
        public static final int error_icon_homekey_white = 2130837510;
        public static final int error_icon_nomatch_red = 2130837511;
        public static final int error_icon_nomatch_white = 2130837512;
        public static final int error_icon_same_blue_1 = 2130837513;
        public static final int error_icon_same_blue_2 = 2130837514;
        public static final int error_icon_short_red = 2130837515;
        public static final int error_icon_short_white = 2130837516;
        public static final int error_icon_side_left_red = 2130837517;
        public static final int error_icon_side_left_white = 2130837518;
        public static final int error_icon_side_right_red = 2130837519;
        public static final int error_icon_side_right_white = 2130837520;
        public static final int error_icon_speed_red = 2130837521;
        public static final int error_icon_speed_white = 2130837522;
        public static final int error_icon_up_red = 2130837523;
        public static final int error_icon_up_white = 2130837524;
        public static final int error_icon_wet_red = 2130837525;
        public static final int error_icon_wet_white = 2130837526;
        public static final int fingerprint_btn = 2130837527;
        public static final int fingerprint_btn_focus = 2130837528;
        public static final int fingerprint_btn_press = 2130837529;
        public static final int fingerprint_lock_line = 2130837530;
        public static final int ic_webpass = 2130837531;
        public static final int ic_webpass_ac_password_press = 2130837532;
        public static final int ic_webpass_alternative = 2130837533;
        public static final int ic_webpass_alternative_press = 2130837534;
        public static final int ic_webpass_focus = 2130837535;
        public static final int ic_webpass_normal = 2130837536;
        public static final int ic_webpass_press = 2130837537;
        public static final int ic_webpass_select = 2130837538;
        public static final int ic_webpass_selected = 2130837539;
        public static final int icon_lock_backup = 2130837540;
        public static final int spass_close_selector = 2130837541;
        public static final int spass_edittext_cursor_color = 2130837542;
        public static final int spass_edittext_style = 2130837543;
        public static final int spass_password_buttonbar_press = 2130837544;
        public static final int spass_password_pressed = 2130837545;
        public static final int spass_ripple_effect = 2130837546;
        public static final int spass_ripple_effect_rect = 2130837547;
        public static final int spass_textfield_selector = 2130837548;
        public static final int tw_buttonbarbutton_selector_default_holo_light = 2130837549;
        public static final int tw_buttonbarbutton_selector_disabled_focused_holo_light = 2130837550;
        public static final int tw_buttonbarbutton_selector_disabled_holo_light = 2130837551;
        public static final int tw_buttonbarbutton_selector_focused_holo_light = 2130837552;
        public static final int tw_buttonbarbutton_selector_pressed_holo_light = 2130837553;
        public static final int tw_buttonbarbutton_selector_selected_holo_light = 2130837554;
        public static final int tw_dialog_title_holo_dark = 2130837555;
        public static final int tw_textfield_default_holo_light = 2130837556;
        public static final int tw_textfield_focused_holo_light = 2130837557;
        public static final int tw_textfield_pressed_holo_light = 2130837558;
        public static final int weblogin_bg = 2130837559;
    }

    public static final class id {
        public static final int cancel_button = 2131165188;
        public static final int done_button = 2131165189;
        public static final int handimation = 2131165203;
        public static final int identify_alternative_password = 2131165187;
        public static final int identify_alternative_password_box = 2131165185;
        public static final int identify_alternative_password_guide = 2131165186;
        public static final int identify_animation_box = 2131165191;
        public static final int identify_close_button = 2131165196;
        public static final int identify_dialog_animation_image = 2131165201;
        public static final int identify_dialog_background = 2131165184;
        public static final int identify_dialog_info_image = 2131165198;
        public static final int identify_dialog_info_text = 2131165199;
        public static final int identify_dialog_scroll_image = 2131165200;
        public static final int identify_info_box = 2131165197;
        public static final int identify_logo = 2131165202;
        public static final int identify_outside = 2131165190;
        public static final int identify_title = 2131165192;
        public static final int identify_unlock_box = 2131165193;
        public static final int identify_unlock_btn = 2131165194;
        public static final int identify_unlock_line = 2131165195;
    }

    public static final class layout {
        public static final int spass_backup_dialog_landscape = 2130903040;
        public static final int spass_backup_dialog_portrait = 2130903041;
        public static final int spass_identify_dialog = 2130903042;
        public static final int spass_identify_dialog_180 = 2130903043;
        public static final int spass_identify_dialog_270 = 2130903044;
        public static final int spass_identify_dialog_90 = 2130903045;
        public static final int spass_identify_dialog_no_pwd = 2130903046;
        public static final int spass_identify_dialog_no_pwd_180 = 2130903047;
        public static final int spass_identify_dialog_no_pwd_270 = 2130903048;
        public static final int spass_identify_dialog_no_pwd_90 = 2130903049;
    }

    public static final class string {
        public static final int cancel = 2131099655;
        public static final int dialog_header = 2131099674;
        public static final int done = 2131099699;
        public static final int fingerprint = 2131099652;
        public static final int fingerprint_DB_corrupted = 2131099654;
        public static final int fingerprint_DB_title = 2131099653;
        public static final int fp_body_10th_m_order = 2131099717;
        public static final int fp_body_1st_m_order = 2131099708;
        public static final int fp_body_2nd_m_order = 2131099709;
        public static final int fp_body_3rd_m_order = 2131099710;
        public static final int fp_body_4th_m_order = 2131099711;
        public static final int fp_body_5th_m_order = 2131099712;
        public static final int fp_body_6th_m_order = 2131099713;
        public static final int fp_body_7th_m_order = 2131099714;
        public static final int fp_body_8th_m_order = 2131099715;
        public static final int fp_body_9th_m_order = 2131099716;
        public static final int fp_tpop_register_ps_fingerprint_vzw = 2131099707;
        public static final int lockpattern_15_incorrent_attempts = 2131099673;
        public static final int lockpattern_5_incorrent_attempts = 2131099672;
        public static final int lockpattern_too_many_failed_confirmation_attempts_footer = 2131099669;
        public static final int lockpattern_too_many_failed_confirmation_attempts_footer_1_second = 2131099670;
        public static final int lockpattern_too_many_incorrent_attempts = 2131099671;
        public static final int permdesc_fingerprintEnroll = 2131099649;
        public static final int permdesc_fingerprintPayload = 2131099651;
        public static final int permlab_fingerprintEnroll = 2131099648;
        public static final int permlab_fingerprintPayload = 2131099650;
        public static final int recognize_fail = 2131099684;
        public static final int spass_alternative_password_guide = 2131099660;
        public static final int spass_backup_password = 2131099675;
        public static final int spass_backup_password_guide = 2131099676;
        public static final int spass_backup_pattern = 2131099681;
        public static final int spass_backup_pattern_guide = 2131099682;
        public static final int spass_backup_pattern_guide_try_again = 2131099683;
        public static final int spass_backup_pin = 2131099678;
        public static final int spass_backup_pin_guide = 2131099679;
        public static final int spass_backup_wrong_password = 2131099677;
        public static final int spass_backup_wrong_pin = 2131099680;
        public static final int spass_confirm = 2131099668;
        public static final int spass_image_quality_extraction_failure = 2131099698;
        public static final int spass_image_quality_finger_offset_too_far_left = 2131099688;
        public static final int spass_image_quality_finger_offset_too_far_right = 2131099689;
        public static final int spass_image_quality_finger_too_thin = 2131099690;
        public static final int spass_image_quality_pressure_too_hard = 2131099692;
        public static final int spass_image_quality_pressure_too_light = 2131099693;
        public static final int spass_image_quality_same_as_previous = 2131099697;
        public static final int spass_image_quality_skew_too_large = 2131099695;
        public static final int spass_image_quality_stiction = 2131099691;
        public static final int spass_image_quality_too_fast = 2131099687;
        public static final int spass_image_quality_too_short = 2131099685;
        public static final int spass_image_quality_too_slow = 2131099686;
        public static final int spass_image_quality_wet_finger = 2131099694;
        public static final int spass_non_password_guide = 2131099666;
        public static final int spass_password = 2131099663;
        public static final int spass_password_popup_close = 2131099667;
        public static final int spass_sensor_is_not_found = 2131099662;
        public static final int spass_sensor_is_not_responding = 2131099661;
        public static final int spass_something_on_sensor = 2131099696;
        public static final int spass_status_timeout = 2131099664;
        public static final int spass_status_too_many_badswipe = 2131099665;
        public static final int spass_wrong_password = 2131099659;
        public static final int stms_appgroup = 2131099718;
        public static final int succeed = 2131099658;
        public static final int swipe_your_finger = 2131099656;
        public static final int touch_image_quality_bad_swipe = 2131099700;
        public static final int touch_image_quality_finger_offset_too_far_left = 2131099701;
        public static final int touch_image_quality_finger_offset_too_far_right = 2131099702;
        public static final int touch_image_quality_finger_too_thin = 2131099703;
        public static final int touch_image_quality_pressure_too_hard = 2131099704;
        public static final int touch_image_quality_pressure_too_light = 2131099705;
        public static final int touch_image_quality_remove_too_fast = 2131099706;
        public static final int touch_your_finger = 2131099657;
    }

    public static final class style {
        public static final int SpassIdentifyDialogTheme = 2131034112;
        public static final int SpassPasswordButton = 2131034114;
        public static final int SpassPasswordButtonContainer = 2131034113;
    }
}
