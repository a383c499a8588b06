package com.dalvetra.commonlibrary;

public final class R {
    private R() {}

    public static final class attr {
        public static final int bg = 2130968711;
        public static final int symbol = 2130969812;
        public static final int text = 2130969849;
        public static final int textColor = 2130969893;

        private attr() {}
    }

    public static final class color {
        public static final int ascent_color = 2131099698;
        public static final int colorAccent = 2131099725;
        public static final int colorPrimary = 2131099726;
        public static final int colorPrimaryDark = 2131099727;
        public static final int dialog_color_error = 2131099801;
        public static final int dialog_color_primary = 2131099802;
        public static final int dialog_divider = 2131099803;
        public static final int dialog_text_primary = 2131099804;
        public static final int disabled_color = 2131099809;
        public static final int gold = 2131099823;
        public static final int ic_launcher_background = 2131099854;
        public static final int ic_launcher_background_lite = 2131099855;
        public static final int list_bg_color = 2131099858;
        public static final int primary_color = 2131100543;
        public static final int primary_color_dark = 2131100544;
        public static final int row_bg_color = 2131100555;
        public static final int row_header_bg_color = 2131100556;
        public static final int ty_bg_img = 2131100596;
        public static final int ty_blue_accent = 2131100597;
        public static final int ty_blue_header = 2131100598;
        public static final int ty_btn_border = 2131100599;
        public static final int ty_btn_fill = 2131100600;
        public static final int ty_darkbrown = 2131100601;
        public static final int ty_lightbrown = 2131100602;
        public static final int ty_list_item_bg = 2131100603;
        public static final int ty_list_split_bg = 2131100604;
        public static final int ty_list_title_bg = 2131100605;

        private color() {}
    }

    public static final class dimen {
        public static final int button_height = 2131165276;
        public static final int button_width = 2131165277;
        public static final int card_view_card_corner_radius = 2131165278;
        public static final int card_view_card_elevation = 2131165279;
        public static final int card_view_margin = 2131165280;
        public static final int double_padding = 2131165347;
        public static final int fab_margin = 2131165391;
        public static final int header_gap = 2131165396;
        public static final int image_margin = 2131165449;
        public static final int item_details_row_height = 2131165450;
        public static final int row_gap = 2131166201;
        public static final int single_padding = 2131166222;
        public static final int sku_details_row_description_text_size = 2131166227;
        public static final int sku_details_row_header_height = 2131166228;
        public static final int sku_details_row_height = 2131166229;
        public static final int sku_details_row_padding = 2131166230;
        public static final int sku_details_row_text_size = 2131166231;
        public static final int title_margin = 2131166257;

        private dimen() {}
    }

    public static final class drawable {
        public static final int bg_app_dialog = 2131230913;
        public static final int bg_app_dialog_title = 2131230914;
        public static final int bg_app_dialog_title_error = 2131230915;
        public static final int bg_top = 2131230925;
        public static final int ic_android_black_24dp = 2131231078;
        public static final int ic_launcher_background = 2131231108;
        public static final int ic_launcher_background_lite = 2131231109;
        public static final int ic_launcher_background_zhcn = 2131231110;
        public static final int ic_launcher_foreground = 2131231111;
        public static final int ic_wechat_zhcn = 2131231143;
        public static final int icon_betting = 2131231144;
        public static final int icon_betting_202405 = 2131231145;
        public static final int icon_lite = 2131231146;
        public static final int icon_lite_202405 = 2131231147;
        public static final int my_image_border = 2131231254;
        public static final int mybutton = 2131231255;
        public static final int top_bg = 2131231282;

        private drawable() {}
    }

    public static final class id {
        public static final int bg = 2131361944;
        public static final int btnBack = 2131361956;
        public static final int btnGotoMain = 2131361957;
        public static final int dialog_btn_divider = 2131362046;
        public static final int dialog_btn_negative = 2131362047;
        public static final int dialog_btn_positive = 2131362048;
        public static final int dialog_message = 2131362050;
        public static final int dialog_title = 2131362051;
        public static final int main_container = 2131362281;
        public static final int main_view = 2131362283;
        public static final int popuplayout = 2131362431;
        public static final int progressBar = 2131362436;
        public static final int progressBar2 = 2131362437;
        public static final int progressBarFrame = 2131362438;
        public static final int progress_number = 2131362443;
        public static final int progress_percent = 2131362444;
        public static final int progress_text = 2131362445;
        public static final int rootLayout = 2131362464;
        public static final int screen_wait = 2131362477;
        public static final int symbol = 2131362556;
        public static final int text = 2131362575;
        public static final int toolbar = 2131362602;
        public static final int toolbar_container = 2131362603;
        public static final int toolbar_root = 2131362604;
        public static final int txtTitleName = 2131362630;
        public static final int webView = 2131362647;

        private id() {}
    }

    public static final class layout {
        public static final int activity_event = 2131558428;
        public static final int activity_main = 2131558429;
        public static final int activity_main2 = 2131558430;
        public static final int activity_sns_terms_agreement = 2131558432;
        public static final int activity_webview = 2131558434;
        public static final int custom_button = 2131558449;
        public static final int custom_progress_dlg = 2131558451;
        public static final int dialog_app_alert = 2131558467;
        public static final int loading_indicator = 2131558519;
        public static final int popupwindow = 2131558606;
        public static final int ty_toolbar = 2131558637;

        private layout() {}
    }

    public static final class mipmap {
        public static final int gem = 2131755008;
        public static final int gem2 = 2131755009;
        public static final int ic_launcher = 2131755010;
        public static final int ic_launcher_foreground = 2131755011;
        public static final int ic_launcher_foreground_lite = 2131755012;
        public static final int ic_launcher_foreground_zhcn = 2131755013;
        public static final int ic_launcher_lite = 2131755014;
        public static final int ic_launcher_lite_round = 2131755015;
        public static final int ic_launcher_org = 2131755016;
        public static final int ic_launcher_round = 2131755017;
        public static final int ic_launcher_zhcn = 2131755018;
        public static final int ic_launcher_zhcn_round = 2131755019;
        public static final int tmoney = 2131755020;
        public static final int top_back_normal = 2131755021;
        public static final int top_back_pressed = 2131755022;

        private mipmap() {}
    }

    public static final class string {
        public static final int BTN_CANCEL = 2132017152;
        public static final int BTN_NO = 2132017153;
        public static final int BTN_OK = 2132017154;
        public static final int BTN_YES = 2132017155;
        public static final int ERROR_SERVER_RESPONSE = 2132017157;
        public static final int ERROR_START_APP = 2132017158;
        public static final int ERR_CONFIG_DOWNLOAD = 2132017159;
        public static final int Error_title = 2132017160;
        public static final int FAIL_SOLTERIO_INTERLOCK = 2132017161;
        public static final int INFO_PIP_MODE_NOT_AVAILABLE = 2132017162;
        public static final int MSG_BUY = 2132017163;
        public static final int MSG_NEW_VERSION = 2132017164;
        public static final int MSG_PATCH_APPLY = 2132017165;
        public static final int MSG_PATCH_AVAILABLE = 2132017166;
        public static final int NO_ADS = 2132017167;
        public static final int NO_SERVICE = 2132017168;
        public static final int SERVER_MAINTENANCE = 2132017169;
        public static final int ST_BUY = 2132017170;
        public static final int SUC_SOLTERIO_INTERLOCK = 2132017171;
        public static final int SYSTEM_APP_EXTRACT = 2132017172;
        public static final int SYSTEM_APP_FILE_UPDATE = 2132017173;
        public static final int SYSTEM_APP_FILE_UPDATE_START = 2132017174;
        public static final int SYSTEM_APP_FIRST_INSTALL = 2132017175;
        public static final int SYSTEM_APP_INIT = 2132017176;
        public static final int SYSTEM_APP_INSTALL = 2132017177;
        public static final int SYSTEM_APP_NEW_VERSION = 2132017178;
        public static final int SYSTEM_APP_READY = 2132017179;
        public static final int SYSTEM_APP_SIGNNING = 2132017180;
        public static final int SYSTEM_APP_UPDATE_START = 2132017181;
        public static final int SYSTEM_APP_WAITTING = 2132017182;
        public static final int TITLE_MEMBER_REGISTER = 2132017183;
        public static final int TITLE_NEW_VERSION = 2132017184;
        public static final int app_name = 2132017225;
        public static final int banner_bet_unit_id = 2132017239;
        public static final int banner_lite_unit_id = 2132017240;
        public static final int billingConsumeSuccess = 2132017241;
        public static final int billingPurchaseSuccess = 2132017242;
        public static final int billingVerifyFailed = 2132017243;
        public static final int billing_success_title = 2132017244;
        public static final int button_buy = 2132017252;
        public static final int button_purchase = 2132017253;
        public static final int content_description_app_loading_image = 2132017305;
        public static final int default_notification_channel_id = 2132017309;
        public static final int default_notification_channel_id_lite = 2132017310;
        public static final int error_billing_default = 2132017324;
        public static final int error_billing_unavailable = 2132017325;
        public static final int error_invalid_url_parameter = 2132017330;
        public static final int error_no_skus = 2132017362;
        public static final int facebook_app_id = 2132017447;
        public static final int fb_login_protocol_scheme = 2132017452;
        public static final int fcm_message = 2132017454;
        public static final int file_type_audio = 2132017455;
        public static final int file_type_document = 2132017456;
        public static final int file_type_image = 2132017457;
        public static final int file_type_screenshot = 2132017458;
        public static final int file_type_sgf = 2132017459;
        public static final int file_type_video = 2132017460;
        public static final int header_inapp = 2132017476;
        public static final int header_subscriptions = 2132017477;
        public static final int kakao_app_key = 2132017494;
        public static final int kakao_scheme = 2132017495;
        public static final int kakaolink_host = 2132017499;
        public static final int msg_not_available_to_guests = 2132017558;
        public static final int msg_save_success_app_folder = 2132017560;
        public static final int msg_save_success_downloads = 2132017561;
        public static final int msg_save_success_general = 2132017562;
        public static final int msg_save_success_pictures = 2132017563;
        public static final int msg_token_fmt = 2132017564;
        public static final int shop_avatar_purchase_failed = 2132017721;
        public static final int shop_item_purchase_failed = 2132017722;
        public static final int sns_share_failed = 2132017725;
        public static final int title_activity_event = 2132017744;
        public static final int title_news = 2132017745;
        public static final int title_notice = 2132017746;
        public static final int title_notice_popup = 2132017747;
        public static final int title_preview = 2132017748;
        public static final int warning_install_overlay_package = 2132017881;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2132082700;
        public static final int AppTheme_AppBarOverlay = 2132082701;
        public static final int AppTheme_NoActionBar = 2132082702;
        public static final int AppTheme_PopupOverlay = 2132082703;
        public static final int BaseButtonStyle = 2132082980;
        public static final int ButtonStyle = 2132082981;
        public static final int CardViewStyle = 2132082985;
        public static final int DriveButtonStyle = 2132082991;
        public static final int MyButtonStyle = 2132083047;
        public static final int TYTheme = 2132083175;
        public static final int TYTheme_AppBarOverlay = 2132083176;
        public static final int TYTheme_NoActionBar = 2132083177;
        public static final int TYTheme_PopupOverlay = 2132083178;
        public static final int ToolbarStyle = 2132083529;

        private style() {}
    }

    public static final class styleable {
        public static final int LoginButton_bg = 0;
        public static final int LoginButton_symbol = 1;
        public static final int LoginButton_text = 2;
        public static final int LoginButton_textColor = 3;
        public static final int[] LoginButton = new int[]{2130968711, 2130969812, 2130969849, 2130969893};

        private styleable() {}
    }

    public static final class xml {
        public static final int network_security_config = 2132213764;

        private xml() {}
    }
}
