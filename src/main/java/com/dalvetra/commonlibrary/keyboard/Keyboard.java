/*
 * Reacts to keyboard height reports for the main activity. It hides the banner ad while the
 * keyboard is up and shows it otherwise, then forwards the sizes to the WebView.
 */
package com.dalvetra.commonlibrary.keyboard;

import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.constants.MobileCmd;
import com.dalvetra.commonlibrary.utils.CUtils;

public class Keyboard {

    private final AppManager.BaseMainActivity baseMainActivity;

    public Keyboard(AppManager.BaseMainActivity baseMainActivity) {
        this.baseMainActivity = baseMainActivity;
    }

    public void myKeyboardHeightChanged(int height, int heightDiff) {
        // Any positive difference counts as visible; zero means the keyboard is hidden.
        boolean keyboardVisibility = heightDiff > 0;
        CUtils.LOGD("onKeyboardHeightChanged in pixels: " + height +" " + heightDiff + " " + keyboardVisibility);

        if(keyboardVisibility) {
            baseMainActivity.OnHideBannerAdView();
        } else {
            baseMainActivity.OnShowBannerAdView();
        }

        // The page gets one comma-separated string, for example height 2200 and diff 900 give
        // 2200,900,true.
        String data = height +"," + heightDiff + "," + keyboardVisibility;
        baseMainActivity.SendToWebView( MobileCmd.CMD_MOBILE_KEYBOARD_VISIBILITY_CHANGED, data );
    }

    /**
     * Always returns false, so no key is reported as handled.
     */
    public boolean myKeyDown(int keyCode) {
        return false;
    }
}
