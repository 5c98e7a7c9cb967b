package com.cyvofen.im;

public final class R {

    public static final class anim {
        public static final int anim = 2130968576;
        public static final int in_from_bottom = 2130968577;
        public static final int in_from_left = 2130968578;
        public static final int in_from_right = 2130968579;
        public static final int out_from_bottom = 2130968580;
        public static final int out_from_left = 2130968581;
        public static final int out_from_right = 2130968582;
    }

    public static final class attr {
        public static final int border_inside_color = 2130771971;
        public static final int border_outside_color = 2130771972;
        public static final int border_thickness = 2130771970;
    }

    public static final class id {
        public static final int chat_input_audio_send_button = 2131361824;
        public static final int chat_input_layout = 2131361817;
        public static final int chat_input_more_button = 2131361825;
        public static final int chat_input_more_layout = 2131361827;
        public static final int chat_input_no_service_layout = 2131361818;
        public static final int chat_input_no_service_title = 2131361819;
        public static final int chat_input_score_layout = 2131361832;
        public static final int chat_input_score_ok_button = 2131361840;
        public static final int chat_input_score_star = 2131361834;
        public static final int chat_input_score_title = 2131361833;
        public static final int chat_input_select_service_button = 2131361820;
        public static final int chat_input_send_button = 2131361826;
        public static final int chat_input_text = 2131361823;
        public static final int chat_input_tool_layout = 2131361821;
        public static final int chat_message_list_view = 2131361842;
        public static final int chat_message_refresh_layout = 2131361841;
        public static final int chat_receiver_name = 2131361815;
        public static final int chat_top_left_button = 2131361814;
        public static final int chat_top_right_button = 2131361816;
        public static final int chat_voice_change_button = 2131361822;
        public static final int im_chat_bar_layout = 2131361813;
        public static final int im_chat_input_card_button = 2131361829;
        public static final int im_chat_input_microreport_button = 2131361830;
        public static final int im_chat_input_more_text_microreport = 2131361831;
        public static final int im_chat_input_picture_button = 2131361828;
        public static final int im_chat_menu_over = 2131361946;
        public static final int im_chat_menu_patient = 2131361945;
        public static final int im_chat_record_status_float = 2131361843;
        public static final int im_chat_record_status_short = 2131361844;
        public static final int im_image_progress = 2131361847;
        public static final int im_image_target = 2131361846;
        public static final int im_image_viewer_layout = 2131361845;
        public static final int im_input_score_star_1 = 2131361835;
        public static final int im_input_score_star_2 = 2131361836;
        public static final int im_input_score_star_3 = 2131361837;
        public static final int im_input_score_star_4 = 2131361838;
        public static final int im_input_score_star_5 = 2131361839;
        public static final int im_message_audio_duration_left = 2131361854;
        public static final int im_message_audio_duration_right = 2131361861;
        public static final int im_message_audio_progress_left = 2131361852;
        public static final int im_message_audio_progress_right = 2131361859;
        public static final int im_message_audio_retry_left = 2131361853;
        public static final int im_message_audio_retry_right = 2131361860;
        public static final int im_message_card_progress_left = 2131361871;
        public static final int im_message_card_progress_right = 2131361882;
        public static final int im_message_card_retry_left = 2131361872;
        public static final int im_message_card_retry_right = 2131361883;
        public static final int im_message_image_progress_left = 2131361889;
        public static final int im_message_image_progress_right = 2131361896;
        public static final int im_message_image_retry_left = 2131361890;
        public static final int im_message_image_retry_right = 2131361897;
        public static final int im_message_left_audio = 2131361848;
        public static final int im_message_left_audio_content = 2131361851;
        public static final int im_message_left_audio_header = 2131361850;
        public static final int im_message_left_audio_time = 2131361849;
        public static final int im_message_left_card = 2131361862;
        public static final int im_message_left_card_content = 2131361865;
        public static final int im_message_left_card_content_header = 2131361867;
        public static final int im_message_left_card_content_name = 2131361868;
        public static final int im_message_left_card_content_org_dep = 2131361870;
        public static final int im_message_left_card_content_title = 2131361869;
        public static final int im_message_left_card_header = 2131361864;
        public static final int im_message_left_card_text = 2131361866;
        public static final int im_message_left_card_time = 2131361863;
        public static final int im_message_left_image = 2131361884;
        public static final int im_message_left_image_content = 2131361887;
        public static final int im_message_left_image_header = 2131361886;
        public static final int im_message_left_image_mask = 2131361888;
        public static final int im_message_left_image_time = 2131361885;
        public static final int im_message_left_score = 2131361906;
        public static final int im_message_left_score_content = 2131361909;
        public static final int im_message_left_score_header = 2131361908;
        public static final int im_message_left_score_time = 2131361907;
        public static final int im_message_left_text = 2131361914;
        public static final int im_message_left_text_content = 2131361917;
        public static final int im_message_left_text_header = 2131361916;
        public static final int im_message_left_text_time = 2131361915;
        public static final int im_message_microreport_progress_right = 2131361904;
        public static final int im_message_microreport_retry_right = 2131361905;
        public static final int im_message_right_audio = 2131361855;
        public static final int im_message_right_audio_content = 2131361858;
        public static final int im_message_right_audio_header = 2131361857;
        public static final int im_message_right_audio_time = 2131361856;
        public static final int im_message_right_card = 2131361873;
        public static final int im_message_right_card_content = 2131361876;
        public static final int im_message_right_card_content_header = 2131361878;
        public static final int im_message_right_card_content_name = 2131361879;
        public static final int im_message_right_card_content_org_dep = 2131361881;
        public static final int im_message_right_card_content_title = 2131361880;
        public static final int im_message_right_card_header = 2131361875;
        public static final int im_message_right_card_text = 2131361877;
        public static final int im_message_right_card_time = 2131361874;
        public static final int im_message_right_image = 2131361891;
        public static final int im_message_right_image_content = 2131361894;
        public static final int im_message_right_image_header = 2131361893;
        public static final int im_message_right_image_mask = 2131361895;
        public static final int im_message_right_image_time = 2131361892;
        public static final int im_message_right_microreport = 2131361898;
        public static final int im_message_right_microreport_content = 2131361901;
        public static final int im_message_right_microreport_content_text = 2131361903;
        public static final int im_message_right_microreport_header = 2131361900;
        public static final int im_message_right_microreport_remark = 2131361902;
        public static final int im_message_right_microreport_time = 2131361899;
        public static final int im_message_right_text = 2131361920;
        public static final int im_message_right_text_content = 2131361923;
        public static final int im_message_right_text_header = 2131361922;
        public static final int im_message_right_text_time = 2131361921;
        public static final int im_message_score_progress_left = 2131361910;
        public static final int im_message_score_retry_left = 2131361911;
        public static final int im_message_system = 2131361912;
        public static final int im_message_system_content = 2131361913;
        public static final int im_message_text_progress_left = 2131361918;
        public static final int im_message_text_progress_right = 2131361924;
        public static final int im_message_text_retry_left = 2131361919;
        public static final int im_message_text_retry_right = 2131361925;
        public static final int im_micro_report_button_ok = 2131361947;
        public static final int im_micro_report_content = 2131361926;
        public static final int im_micro_report_content_size = 2131361927;
    }

    public static final class layout {
        public static final int im_actionbar_layout = 2130903046;
        public static final int im_activity_layout = 2130903047;
        public static final int im_image_viewer_layout = 2130903048;
        public static final int im_message_audio_left = 2130903049;
        public static final int im_message_audio_right = 2130903050;
        public static final int im_message_card_left = 2130903051;
        public static final int im_message_card_right = 2130903052;
        public static final int im_message_image_left = 2130903053;
        public static final int im_message_image_right = 2130903054;
        public static final int im_message_micro_report_right = 2130903055;
        public static final int im_message_score_left = 2130903056;
        public static final int im_message_system = 2130903057;
        public static final int im_message_text_left = 2130903058;
        public static final int im_message_text_right = 2130903059;
        public static final int im_micro_report_activity_layout = 2130903060;
    }

    public static final class menu {
        public static final int im_menu = 2131558400;
        public static final int im_micro_report_menu = 2131558401;
    }

    public static final class raw {
        public static final int data = 2131099649;
    }

    public static final class string {
        public static final int app_name = 2131427341;
        public static final int demo_text = 2131427365;
        public static final int im_chat_input_audio_not_exist = 2131427380;
        public static final int im_chat_input_audio_send_button = 2131427381;
        public static final int im_chat_input_audio_send_button_cancel = 2131427382;
        public static final int im_chat_input_audio_send_button_press = 2131427383;
        public static final int im_chat_input_cancel = 2131427384;
        public static final int im_chat_input_more_text_card = 2131427385;
        public static final int im_chat_input_more_text_microreport = 2131427386;
        public static final int im_chat_input_more_text_picture = 2131427387;
        public static final int im_chat_input_no_service = 2131427388;
        public static final int im_chat_input_ok = 2131427389;
        public static final int im_chat_input_score_display = 2131427390;
        public static final int im_chat_input_select_service = 2131427391;
        public static final int im_chat_input_send = 2131427392;
        public static final int im_chat_input_service_expired = 2131427393;
        public static final int im_chat_item_over = 2131427394;
        public static final int im_chat_menu_clinic = 2131427395;
        public static final int im_chat_menu_over = 2131427396;
        public static final int im_chat_menu_patient = 2131427397;
        public static final int im_chat_menu_service = 2131427398;
        public static final int im_chat_retry_alert = 2131427399;
        public static final int im_message_gourd_present = 2131427400;
        public static final int im_message_image_null_toast = 2131427401;
        public static final int im_message_micro_report_detail = 2131427402;
        public static final int im_message_micro_report_remark = 2131427403;
        public static final int im_message_over_text = 2131427404;
        public static final int im_message_over_toast = 2131427405;
        public static final int im_message_studio_invite = 2131427406;
        public static final int im_message_system_content_prefix = 2131427407;
        public static final int im_micro_report_alert = 2131427408;
        public static final int im_micro_report_alert_button = 2131427409;
        public static final int im_micro_report_alert_content = 2131427410;
        public static final int im_micro_report_alert_title = 2131427411;
        public static final int im_micro_report_ok = 2131427412;
        public static final int im_send_card_alert = 2131427413;
    }

    public static final class style {
        public static final int ActionBar = 2131492864;
        public static final int ActionBarTitle = 2131492865;
        public static final int AnimationActivity = 2131492866;
        public static final int AppTheme = 2131492867;
        public static final int AppThemeCommon = 2131492868;
        public static final int CommonMenuText = 2131492869;
        public static final int MenuText = 2131492871;
        public static final int OverflowButton = 2131492872;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296256;
        public static final int activity_vertical_margin = 2131296257;
    }

    public static final class drawable {
        public static final int chat_bottom_keyboard_press = 2130837506;
        public static final int chat_bottom_voice_button = 2130837507;
        public static final int chat_input_more_button = 2130837508;
        public static final int chat_message_bg_left = 2130837509;
        public static final int chat_message_image_mask_left = 2130837510;
        public static final int chat_message_image_mask_right = 2130837511;
        public static final int chat_message_image_press_right = 2130837512;
        public static final int chat_message_left_bg = 2130837513;
        public static final int chat_message_right_bg = 2130837514;
        public static final int chat_message_voice_left = 2130837515;
        public static final int chat_message_voice_right = 2130837516;
        public static final int chat_no_pic = 2130837517;
        public static final int chat_record_cancel = 2130837518;
        public static final int chat_record_duration_short = 2130837519;
        public static final int chat_retry_button = 2130837520;
        public static final int chat_voice_play_left_1 = 2130837521;
        public static final int chat_voice_play_left_2 = 2130837522;
        public static final int chat_voice_play_left_3 = 2130837523;
        public static final int chat_voice_play_right_1 = 2130837524;
        public static final int chat_voice_play_right_2 = 2130837525;
        public static final int chat_voice_play_right_3 = 2130837526;
        public static final int chat_voice_volumn_1 = 2130837527;
        public static final int chat_voice_volumn_2 = 2130837528;
        public static final int chat_voice_volumn_3 = 2130837529;
        public static final int chat_voice_volumn_4 = 2130837530;
        public static final int chat_voice_volumn_5 = 2130837531;
        public static final int doctor = 2130837535;
        public static final int doctor_default_pic = 2130837536;
        public static final int im_back_button = 2130837547;
        public static final int im_back_button_custom = 2130837548;
        public static final int im_input_more_card_button = 2130837549;
        public static final int im_input_more_microreport_button = 2130837550;
        public static final int im_input_more_pic_button = 2130837551;
        public static final int im_message_card_left_bg = 2130837552;
        public static final int im_message_card_right_bg = 2130837553;
        public static final int im_message_right_microreport_bg = 2130837554;
        public static final int im_message_score_left = 2130837555;
        public static final int im_message_voice_anim_left = 2130837556;
        public static final int im_message_voice_anim_right = 2130837557;
        public static final int im_overflow_button = 2130837558;
        public static final int im_score_star_gray = 2130837559;
        public static final int im_score_start_press = 2130837560;
        public static final int im_viewer_bar_color = 2130837561;
        public static final int shape_bottom_border = 2130837566;
        public static final int shape_circle = 2130837567;
        public static final int shape_rectangle_text = 2130837568;
        public static final int shape_top_border = 2130837569;
    }

    public static final class styleable {
        public static final int[] roundedimageview = {2130771970, 2130771971, 2130771972};
        public static final int roundedimageview_border_inside_color = 1;
        public static final int roundedimageview_border_outside_color = 2;
        public static final int roundedimageview_border_thickness = 0;
    }
}
