/*
 * Decides when the activity should enter picture-in-picture and tells the web page when the mode
 * changes. myUserLeaveHint is the entry point: it is blocked while the WeChat-login flag is set,
 * then asks iWantToBeInPipModeNow, which consults preferences, and finally calls minimize, which
 * checks device support and enters PiP sized to the WebView. myPictureInPictureModeChanged toggles
 * the banner ad and sends a CMD_PIP message to the page.
 */
package com.dalvetra.commonlibrary.delegation;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Rational;

import com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity;
import com.dalvetra.commonlibrary.constants.MobileCmd;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.network.UrlUtils;

/**
 *  PIP 모드 관련 delegation 정의
 */
public class PipMode {
    private final BaseMainActivity baseMainActivity;
    private static final String TAG = "[WebSolterio] PipMode";
    /**
     * While true, myUserLeaveHint returns early so leaving the app cannot trigger PiP.
     */
    private boolean isWechatLoginInProgress = false;

    public PipMode(BaseMainActivity baseMainActivity) {
        this.baseMainActivity = baseMainActivity;
    }

    public void setWechatLoginInProgress(boolean wechatLoginInProgress) {
        this.isWechatLoginInProgress = wechatLoginInProgress;
    }

    void minimize() {
        // PiP requires both the system feature and API level 26 or higher; either missing ends the
        // call.
        if (!baseMainActivity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) || !supportsPiPMode()) {
            // Should not use picture-in-picture mode.
            CUtils.LOGD(TAG, "PIP 모드를 사용할 수 없습니다.");
            return;
        }

        if(baseMainActivity.getWebView() == null)
        {
            return;
        }

        final PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
        // The aspect ratio follows the WebView size, so a 1080x1920 view gives 1080:1920, which is
        // 9:16.
        params.setAspectRatio(new Rational(baseMainActivity.getWebView().getWidth(),
                    baseMainActivity.getWebView().getHeight()))
                .build();

        // Setters modify the builder in place, so the params built for the enter call include both
        // the ratio and, on API 31 and above, the disabled seamless resize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            params.setSeamlessResizeEnabled(false) //-- PIP resize 가능 비활성화
                    .build();

        // An exception while entering PiP, for example one rejecting the aspect ratio, is logged
        // instead of propagating.
        try {
            baseMainActivity.enterPictureInPictureMode(params.build());
        }
        catch (Exception e)
        {
            CUtils.LOGE(e.getMessage());
        }
    }

    /**
     * Entering PiP sends "pip" and hides the banner; leaving sends the device kind and shows the
     * banner again.
     */
    public void myPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        String param = null;
        if(isInPictureInPictureMode) {
            baseMainActivity.OnHideBannerAdView();
            param = "pip";
            CUtils.LOGD(TAG, "onPictureInPictureModeChanged "+"isInPictureInPictureMode:" + UrlUtils.getDi(UrlUtils.getDeviceKind()));
        }
        else {
            baseMainActivity.OnShowBannerAdView();
            // PIP 모드를 벗어나 풀모드로 복귀한 경우
            CUtils.LOGD(TAG, "onPictureInPictureModeChanged " + "Restore:" + UrlUtils.getDi(UrlUtils.getDeviceKind()));
            param = UrlUtils.getDeviceKind();
        }
        // Unlike Login, the values are inserted between single quotes without escaping and run
        // through a javascript: URL.
        String cmd = String.format("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('%s','%s')", MobileCmd.CMD_PIP, param);

        baseMainActivity.getWebView().loadUrl(cmd);
    }

    public void myUserLeaveHint() {
        // 위쳇 로그인이 진행되고 있을 때에는 WeChat App으로 화면전환이 되어야 응답이 오면서 로그인이 진행되므로 pip 모드가 동작하면 안된다.
        if(isWechatLoginInProgress)
            return;

        if (iWantToBeInPipModeNow()) {
            minimize();
        }
    }

    /**
     * The overlay-exit flag is consumed here, so it blocks PiP only once; otherwise PiP is allowed
     * only when "SOLTERIO_PIP" is exactly "1".
     */
    boolean iWantToBeInPipModeNow() {
        boolean bExitFromCheckOverlay = CUtils.GetPrefBoolean("PREF_EXIT_FROM_CHECK_OVERLAY");
        CUtils.LOGD(TAG, "bExitFromCheckOverlay:" + bExitFromCheckOverlay);
        if(bExitFromCheckOverlay) {
            CUtils.SetPrefBoolean("PREF_EXIT_FROM_CHECK_OVERLAY", false);
            return false;
        }
        else {
            String pSolterioPIP = CUtils.GetPrefString("SOLTERIO_PIP");
            if (pSolterioPIP.equals("1")) {
                CUtils.LOGD(TAG, "PIP 모드 활성화");
                return true;
            }
            else
            {
                CUtils.LOGD(TAG, "PIP 모드 비활성화");
                return false;
            }
        }
    }

    // 안드로이드 버전이 오레오 이상이면 PIP 모드를 지원한다.
    public boolean supportsPiPMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        } else {
            return false;
        }
    }
}
