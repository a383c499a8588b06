package com.solterio.libcamerafindstone;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 2131099706;

    public static final int colorAccent = 2131099725;

    public static final int colorPrimary = 2131099726;

    public static final int colorPrimaryDark = 2131099727;

    public static final int icActive = 2131099851;

    public static final int icFocused = 2131099852;

    public static final int icPressed = 2131099853;

    public static final int selector_button_text = 2131100561;

    public static final int selector_ic = 2131100562;

    public static final int white = 2131100608;

    private color() {}
  }

  public static final class dimen {
    public static final int margin_1_5xlarge = 2131165861;

    public static final int margin_2xlarge = 2131165862;

    public static final int margin_large = 2131165863;

    public static final int margin_medium = 2131165864;

    public static final int margin_seekbar_text = 2131165865;

    public static final int margin_small = 2131165866;

    public static final int margin_xlarge = 2131165867;

    public static final int margin_xsmall = 2131165868;

    public static final int rect_button_height = 2131166195;

    public static final int rect_button_margin = 2131166196;

    public static final int rect_button_width = 2131166197;

    public static final int round_button_large = 2131166198;

    public static final int round_button_medium = 2131166199;

    public static final int round_button_small = 2131166200;

    public static final int seekbar_width = 2131166211;

    public static final int shutter_button_margin = 2131166217;

    public static final int spacing_large = 2131166233;

    public static final int spacing_medium = 2131166234;

    public static final int spacing_small = 2131166235;

    public static final int stroke_large = 2131166236;

    public static final int stroke_medium = 2131166237;

    public static final int stroke_small = 2131166238;

    private dimen() {}
  }

  public static final class drawable {
    public static final int baseline_analytics_24 = 2131230912;

    public static final int button_round_corners = 2131230943;

    public static final int ic_back = 2131231081;

    public static final int ic_camera_sel_1 = 2131231089;

    public static final int ic_camera_sel_1_normal = 2131231090;

    public static final int ic_camera_sel_1_selected = 2131231091;

    public static final int ic_camera_sel_2 = 2131231092;

    public static final int ic_camera_sel_2_normal = 2131231093;

    public static final int ic_camera_sel_2_selected = 2131231094;

    public static final int ic_delete = 2131231099;

    public static final int ic_flash = 2131231100;

    public static final int ic_flash_off_24 = 2131231101;

    public static final int ic_flash_on_24 = 2131231102;

    public static final int ic_launcher_background = 2131231108;

    public static final int ic_outer_circle = 2131231122;

    public static final int ic_photo = 2131231125;

    public static final int ic_share = 2131231135;

    public static final int ic_shutter = 2131231136;

    public static final int ic_shutter_focused = 2131231137;

    public static final int ic_shutter_normal = 2131231138;

    public static final int ic_shutter_pressed = 2131231139;

    public static final int ic_switch = 2131231142;

    private drawable() {}
  }

  public static final class id {
    public static final int action_camera_to_gallery = 2131361855;

    public static final int action_camera_to_permissions = 2131361856;

    public static final int action_permissions_to_camera = 2131361866;

    public static final int analytics_button = 2131361896;

    public static final int back_button = 2131361932;

    public static final int camera_analysis_remain_count = 2131361970;

    public static final int camera_capture_button = 2131361971;

    public static final int camera_container = 2131361972;

    public static final int camera_flash_button = 2131361973;

    public static final int camera_fragment = 2131361974;

    public static final int camera_sel_button1 = 2131361975;

    public static final int camera_sel_button2 = 2131361976;

    public static final int camera_ui_container = 2131361977;

    public static final int camera_zoom_seekBar = 2131361978;

    public static final int camera_zoom_state = 2131361979;

    public static final int cutout_safe_area = 2131362028;

    public static final int delete_button = 2131362035;

    public static final int fragment_container = 2131362167;

    public static final int gallery_fragment = 2131362173;

    public static final int nav_graph = 2131362357;

    public static final int permissions_fragment = 2131362420;

    public static final int photo_view_button = 2131362421;

    public static final int photo_view_pager = 2131362422;

    public static final int rect_overlay = 2131362448;

    public static final int share_button = 2131362503;

    public static final int textView = 2131362582;

    public static final int view_finder = 2131362638;

    private id() {}
  }

  public static final class layout {
    public static final int camera_find_stone_activity_main = 2131558446;

    public static final int camera_ui_container = 2131558447;

    public static final int fragment_camera = 2131558482;

    public static final int fragment_gallery = 2131558483;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher_foreground = 2131755011;

    public static final int ic_launcher_round = 2131755017;

    private mipmap() {}
  }

  public static final class navigation {
    public static final int nav_graph = 2131820544;

    private navigation() {}
  }

  public static final class string {
    public static final int anlaytics_button_alt = 2132017222;

    public static final int anlaytics_dialog = 2132017223;

    public static final int anlaytics_title = 2132017224;

    public static final int app_name = 2132017225;

    public static final int back_button_alt = 2132017238;

    public static final int camera_analysis_caution = 2132017261;

    public static final int camera_analysis_caution_alt = 2132017262;

    public static final int camera_analysis_count = 2132017263;

    public static final int camera_analysis_count_alt = 2132017264;

    public static final int camera_analysis_error = 2132017265;

    public static final int camera_analysis_remain_count = 2132017266;

    public static final int camera_analysis_server_exception = 2132017267;

    public static final int camera_permission_request_denied = 2132017268;

    public static final int camera_sel_button1_alt = 2132017269;

    public static final int camera_sel_button2_alt = 2132017270;

    public static final int capture_button_alt = 2132017272;

    public static final int capture_mode_camera = 2132017273;

    public static final int capture_mode_hdr = 2132017274;

    public static final int capture_mode_night = 2132017275;

    public static final int delete_button_alt = 2132017313;

    public static final int delete_dialog = 2132017314;

    public static final int delete_title = 2132017315;

    public static final int gallery_button_alt = 2132017464;

    public static final int share_button_alt = 2132017719;

    public static final int share_hint = 2132017720;

    public static final int switch_camera_button_alt = 2132017737;

    public static final int switch_camera_flash_button_alt = 2132017738;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 2132082700;

    private style() {}
  }
}
