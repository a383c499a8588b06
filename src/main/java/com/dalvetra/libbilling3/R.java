package com.dalvetra.libbilling3;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int avatar_buy_btn_bg_end = 2131099699;
        public static final int avatar_buy_btn_border = 2131099700;
        public static final int badge_discount_text = 2131099705;
        public static final int lib_billing3_primary = 2131099857;
        public static final int membership_ad_bg = 2131100458;
        public static final int membership_discount_red = 2131100459;
        public static final int membership_feature_accent = 2131100460;
        public static final int membership_feature_header_bg = 2131100461;
        public static final int membership_feature_title = 2131100462;
        public static final int membership_page_bg = 2131100463;
        public static final int point_buy_btn_end = 2131100537;
        public static final int point_buy_btn_start = 2131100538;
        public static final int point_count_border = 2131100539;
        public static final int point_thumbnail_bg_end = 2131100540;
        public static final int point_thumbnail_border = 2131100541;
        public static final int shop_divider = 2131100563;
        public static final int shop_header_pt_suffix = 2131100564;
        public static final int shop_overlay_dim = 2131100565;
        public static final int shop_pill_bg = 2131100566;
        public static final int shop_placeholder = 2131100567;
        public static final int shop_tab_inactive_bg = 2131100568;
        public static final int shop_tab_inactive_text = 2131100569;
        public static final int shop_text_disabled = 2131100570;
        public static final int shop_text_primary = 2131100571;

        private color() {
        }
    }

    public static final class dimen {
        public static final int membership_ad_banner_height = 2131165906;
        public static final int membership_btn_height = 2131165907;
        public static final int membership_card_gap = 2131165908;
        public static final int membership_card_margin = 2131165909;
        public static final int membership_card_padding = 2131165910;
        public static final int shop_tab_height = 2131166215;
        public static final int shop_toolbar_height = 2131166216;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int bg_avatar_item_buy_button = 2131230916;
        public static final int bg_point_buy_button = 2131230917;
        public static final int bg_point_count_border = 2131230918;
        public static final int bg_point_count_divider = 2131230919;
        public static final int bg_point_thumbnail = 2131230920;
        public static final int bg_shop_buy_btn = 2131230921;
        public static final int bg_shop_pill = 2131230922;
        public static final int bg_shop_tab_active = 2131230923;
        public static final int bg_shop_tab_inactive = 2131230924;
        public static final int ic_burst = 2131231082;
        public static final int ic_chip = 2131231095;
        public static final int ic_coin_t = 2131231098;
        public static final int ic_folder = 2131231103;
        public static final int ic_gem_ruby = 2131231104;
        public static final int ic_gem_ruby_triple = 2131231105;
        public static final int ic_gem_teal = 2131231106;
        public static final int ic_network = 2131231119;
        public static final int ic_no_ads = 2131231120;
        public static final int ic_play = 2131231126;
        public static final int ic_pulse = 2131231127;
        public static final int ic_select = 2131231134;
        public static final int ic_sparkle = 2131231140;
        public static final int ic_support = 2131231141;
        public static final int item_big_double = 2131231150;
        public static final int item_gold_double = 2131231151;
        public static final int item_silver_double = 2131231152;
        public static final int shop_header_pattern = 2131231275;
        public static final int shop_ic_back = 2131231276;
        public static final int shop_list_divider = 2131231277;
        public static final int shop_pattern_bg = 2131231278;

        private drawable() {
        }
    }

    public static final class id {
        public static final int avatar_loading = 2131361930;
        public static final int btn_avatar_buy = 2131361958;
        public static final int btn_gem_buy = 2131361960;
        public static final int btn_plan_1month = 2131361961;
        public static final int btn_plan_6month = 2131361962;
        public static final int btn_point_buy = 2131361963;
        public static final int btn_point_minus = 2131361964;
        public static final int btn_point_plus = 2131361965;
        public static final int btn_shop_back = 2131361966;
        public static final int iv_ad_phone = 2131362256;
        public static final int iv_avatar = 2131362257;
        public static final int iv_gem_icon = 2131362258;
        public static final int iv_gem_icon_price = 2131362259;
        public static final int iv_point_item_icon = 2131362260;
        public static final int point_empty = 2131362428;
        public static final int point_loading = 2131362429;
        public static final int progress_background = 2131362439;
        public static final int progress_container = 2131362441;
        public static final int progress_text = 2131362445;
        public static final int row_plan_6month = 2131362467;
        public static final int rv_avatar_list = 2131362469;
        public static final int rv_gem_products = 2131362470;
        public static final int rv_point_items = 2131362471;
        public static final int scroll_content = 2131362482;
        public static final int section_plan_selector = 2131362496;
        public static final int shop_main_container = 2131362506;
        public static final int shop_view_pager = 2131362507;
        public static final int tab_avatar_shop = 2131362558;
        public static final int tab_membership = 2131362560;
        public static final int tab_point_shop = 2131362561;
        public static final int tv_ad_remove_subtitle = 2131362619;
        public static final int tv_ad_remove_title = 2131362620;
        public static final int tv_avatar_desc = 2131362621;
        public static final int tv_avatar_name = 2131362622;
        public static final int tv_avatar_price = 2131362623;
        public static final int tv_gem_title = 2131362624;
        public static final int tv_my_gem = 2131362625;
        public static final int tv_my_point = 2131362626;
        public static final int tv_point_item_count = 2131362627;
        public static final int tv_point_item_name = 2131362628;
        public static final int tv_point_item_price = 2131362629;

        private id() {
        }
    }

    public static final class layout {
        public static final int shop_activity_main = 2131558626;
        public static final int shop_item_avatar = 2131558627;
        public static final int shop_item_gem = 2131558628;
        public static final int shop_item_gem_discount = 2131558629;
        public static final int shop_item_point = 2131558630;
        public static final int shop_membership_benefits_section = 2131558631;
        public static final int shop_membership_plan_section = 2131558632;
        public static final int shop_tab_avatar = 2131558633;
        public static final int shop_tab_membership = 2131558634;
        public static final int shop_tab_point = 2131558635;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2132017225;
        public static final int billing_success_title = 2132017244;
        public static final int btn_purchase_text = 2132017251;
        public static final int check_payment_availability = 2132017280;
        public static final int error_avatar_insufficient_gem = 2132017322;
        public static final int error_avatar_purchase_failed = 2132017323;
        public static final int error_exception_format = 2132017326;
        public static final int error_invalid_price = 2132017328;
        public static final int error_invalid_server_response = 2132017329;
        public static final int error_invalid_user_info = 2132017331;
        public static final int error_membership_validation_api_call_fail = 2132017332;
        public static final int error_membership_validation_ecode = 2132017333;
        public static final int error_membership_validation_ecode_0001 = 2132017334;
        public static final int error_membership_validation_ecode_0010 = 2132017335;
        public static final int error_membership_validation_ecode_0100 = 2132017336;
        public static final int error_membership_validation_ecode_0101 = 2132017337;
        public static final int error_membership_validation_ecode_1000 = 2132017338;
        public static final int error_membership_validation_ecode_1001 = 2132017339;
        public static final int error_membership_validation_ecode_1010 = 2132017340;
        public static final int error_membership_validation_ecode_1100 = 2132017341;
        public static final int error_membership_validation_ecode_1110 = 2132017342;
        public static final int error_membership_validation_title = 2132017343;
        public static final int error_monthly_payment_limit_api_call_fail = 2132017344;
        public static final int error_monthly_payment_limit_ecode = 2132017345;
        public static final int error_monthly_payment_limit_ecode_0001 = 2132017346;
        public static final int error_monthly_payment_limit_ecode_0100 = 2132017347;
        public static final int error_monthly_payment_limit_ecode_0101 = 2132017348;
        public static final int error_monthly_payment_limit_ecode_1000 = 2132017349;
        public static final int error_monthly_payment_limit_ecode_1001 = 2132017350;
        public static final int error_monthly_payment_limit_ecode_1002 = 2132017351;
        public static final int error_monthly_payment_limit_ecode_1003 = 2132017352;
        public static final int error_monthly_payment_limit_ecode_1004 = 2132017353;
        public static final int error_monthly_payment_limit_ecode_1005 = 2132017354;
        public static final int error_monthly_payment_limit_ecode_1110 = 2132017355;
        public static final int error_monthly_payment_limit_msg1 = 2132017356;
        public static final int error_monthly_payment_limit_msg2 = 2132017357;
        public static final int error_monthly_payment_limit_msg3 = 2132017358;
        public static final int error_monthly_payment_limit_msg4 = 2132017359;
        public static final int error_msg_default = 2132017360;
        public static final int error_no_result = 2132017361;
        public static final int error_retry_fail_count = 2132017363;
        public static final int error_server_payment_verification_failed = 2132017364;
        public static final int error_server_verification_ecode = 2132017365;
        public static final int error_server_verification_ecode_0001 = 2132017366;
        public static final int error_server_verification_ecode_0002 = 2132017367;
        public static final int error_server_verification_ecode_0003 = 2132017368;
        public static final int error_server_verification_ecode_0010 = 2132017369;
        public static final int error_server_verification_ecode_0011 = 2132017370;
        public static final int error_server_verification_ecode_0012 = 2132017371;
        public static final int error_server_verification_ecode_0013 = 2132017372;
        public static final int error_server_verification_ecode_0014 = 2132017373;
        public static final int error_server_verification_ecode_0100 = 2132017374;
        public static final int error_server_verification_ecode_0101 = 2132017375;
        public static final int error_server_verification_ecode_0102 = 2132017376;
        public static final int error_server_verification_ecode_1000 = 2132017377;
        public static final int error_server_verification_ecode_1001 = 2132017378;
        public static final int error_server_verification_ecode_1010 = 2132017379;
        public static final int error_server_verification_ecode_1011 = 2132017380;
        public static final int error_server_verification_ecode_1012 = 2132017381;
        public static final int error_server_verification_ecode_1013 = 2132017382;
        public static final int error_server_verification_ecode_1014 = 2132017383;
        public static final int error_server_verification_ecode_1100 = 2132017384;
        public static final int error_server_verification_ecode_1101 = 2132017385;
        public static final int error_server_verification_ecode_1110 = 2132017386;
        public static final int error_server_verification_ecode_1110_gem = 2132017387;
        public static final int error_server_verification_failed_with_result = 2132017388;
        public static final int error_title_default = 2132017389;
        public static final int membership_ad_remove_subtitle = 2132017539;
        public static final int membership_ad_remove_title = 2132017540;
        public static final int membership_ai_features_label = 2132017541;
        public static final int membership_benefits_header = 2132017542;
        public static final int membership_discount_badge_7pct = 2132017543;
        public static final int membership_feature_katago = 2132017544;
        public static final int membership_feature_kifu = 2132017545;
        public static final int membership_feature_operator = 2132017546;
        public static final int membership_feature_territory = 2132017547;
        public static final int membership_feature_variation = 2132017548;
        public static final int membership_feature_winrate = 2132017549;
        public static final int membership_game_features_label = 2132017550;
        public static final int membership_join_title = 2132017551;
        public static final int membership_plan_1month_label = 2132017552;
        public static final int membership_plan_6month_label = 2132017553;
        public static final int membership_price_placeholder = 2132017554;
        public static final int membership_unlimited = 2132017555;
        public static final int msg_purchase = 2132017559;
        public static final int payment_processing_title = 2132017665;
        public static final int point_shop_btn_buy = 2132017666;
        public static final int point_shop_confirm_buy = 2132017667;
        public static final int point_shop_empty = 2132017668;
        public static final int point_shop_err_default = 2132017669;
        public static final int point_shop_err_limit_over = 2132017670;
        public static final int point_shop_err_not_enough = 2132017671;
        public static final int point_shop_success_buy = 2132017672;
        public static final int processing_payment = 2132017674;
        public static final int processing_token_consumption = 2132017675;
        public static final int product_gem_desc = 2132017676;
        public static final int product_gem_title_100 = 2132017677;
        public static final int product_gem_title_1000 = 2132017678;
        public static final int product_gem_title_30 = 2132017679;
        public static final int product_gem_title_300 = 2132017680;
        public static final int product_gem_title_50 = 2132017681;
        public static final int product_gem_title_500 = 2132017682;
        public static final int product_membership_desc1 = 2132017683;
        public static final int product_membership_title1 = 2132017684;
        public static final int request_item_payment = 2132017690;
        public static final int request_master_membership_purchase = 2132017691;
        public static final int request_membership_validation = 2132017692;
        public static final int request_monthly_payment_limit = 2132017693;
        public static final int request_work = 2132017694;
        public static final int section_avatar = 2132017711;
        public static final int section_gem = 2132017712;
        public static final int server_verification_error_title = 2132017717;
        public static final int server_verification_invalid_input_data_for_verification = 2132017718;
        public static final int success_avatar_purchase = 2132017727;
        public static final int success_billing_consume = 2132017728;
        public static final int success_gem_purchase_with_balance = 2132017729;
        public static final int success_item_payment = 2132017730;
        public static final int success_master_membership_purchase = 2132017731;
        public static final int success_membership_validation = 2132017732;
        public static final int success_monthly_payment_limit = 2132017733;
        public static final int success_token_consumption = 2132017734;
        public static final int success_work = 2132017735;
        public static final int tab_avatar_shop = 2132017740;
        public static final int tab_membership = 2132017741;
        public static final int tab_point_shop = 2132017742;
        public static final int title_notice = 2132017746;
        public static final int toolbar_text_title = 2132017749;
        public static final int won = 2132017883;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Shop_ProductTitle = 2132083301;
        public static final int TextAppearance_Shop_SectionHeader = 2132083302;
        public static final int TextAppearance_Shop_Title = 2132083303;

        private style() {
        }
    }
}
