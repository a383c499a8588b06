/*
 * Command names the native side passes as the first argument of G_VAR.MAIN_APP.OnRecvFromMobile in
 * the WebView page; Keyboard sends CMD_MOBILE_KEYBOARD_VISIBILITY_CHANGED this way, while Login
 * writes the DO_LOGIN text directly. Each value has to match a name the page's handler checks for.
 */
package com.dalvetra.commonlibrary.constants;

public class MobileCmd {
    // ###################
    // CMD to WebView
    // ###################

    // WebView G_VAR.MAIN_APP.OnRecvFromMobile Command
    public static final String BACK_BUTTON = "BACK_BUTTON";
    public static final String STATE_PAUSE = "STATE_PAUSE";
    public static final String STATE_RESUME = "STATE_RESUME";
    public static final String DO_LOGIN = "DO_LOGIN";
    public static final String DO_LOGOUT = "DO_LOGOUT";
    public static final String DO_POINT_SHOP_GET_ITEMS = "DO_POINT_SHOP_GET_ITEMS";
    public static final String DO_POINT_SHOP_BUY = "DO_POINT_SHOP_BUY";
    public static final String CMD_AD_REWARDED = "CMD_AD_REWARDED";
    public static final String CMD_AD_INTER_SHOW_BUT_NOT_READY = "CMD_AD_INTER_SHOW_BUT_NOT_READY";

    public static final String CMD_AOS_VERSION = "CMD_AOS_VERSION";    

    public static final String CMD_RECEIVE_SGF = "CMD_RECEIVE_SGF";
    public static final String CMD_OPEN_SGF_FROM_FILE = "CMD_OPEN_SGF_FROM_FILE";
    public static final String CMD_APP_DESTROY = "CMD_APP_DESTROY";
    /**
     * The value lacks the CMD_ prefix of the constant's name, so the page must look for
     * PATCH_RELOAD exactly.
     */
    public static final String CMD_PATCH_RELOAD = "PATCH_RELOAD";

    public static final String CMD_MOBILE_KEYBOARD_VISIBILITY_CHANGED = "CMD_MOBILE_KEYBOARD_VISIBILITY_CHANGED";
    public static final String CMD_PRIVACY_AGREED = "CMD_PRIVACY_AGREED";
    public static final String CMD_PIP = "CMD_PIP";

}
