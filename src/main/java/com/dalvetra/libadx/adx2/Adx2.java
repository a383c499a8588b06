/*
 * Sets up the ad SDK once, with the app ID and a popup-style GDPR setting. When the SDK reports
 * completion, it initializes the interstitial, the two rewarded and the banner ad singletons with
 * the same activity. It also holds the static helpers that hide or allow overlay windows over the
 * activity; the interstitial code switches these around each ad.
 */
package com.dalvetra.libadx.adx2;

import android.app.Activity;
import android.os.Build;

import com.adxcorp.ads.ADXConfiguration;
import com.adxcorp.ads.ADXSdk;
import com.adxcorp.gdpr.ADXGDPR;
import com.adxcorp.util.ADXLogUtil;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libadx.adx2.rewardedad.adx.RewardedAdKatago;
import com.dalvetra.libadx.adx2.rewardedad.adx.RewardedAdStep;

public class Adx2 {

    private static final String TAG = "[WebSolterio] "+ Adx2.class.getSimpleName();

    public static Adx2 instance = null;

    private Activity mAct = null;

    /**
     * Creates the single instance lazily on the first call; the constructor is private, so this is
     * the only way to get one.
     */
    public static Adx2 shared() {
        if (instance == null) {
            instance = new Adx2();
        }
        return instance;
    }

    private Adx2() {

    }

    public void Init(Activity act) {

        if (!ConstantsAd.AD_ENABLE) return;
        if (act == null) return;

        mAct = act;

        CUtils.LOGD(TAG, "Init");

        ADXLogUtil.setLogEnable(false);

        ADXConfiguration adxConfiguration = new ADXConfiguration.Builder()
                .setAppId(ConstantsAd.GetAdx2_AppID())
                .setGdprType(ADXConfiguration.GdprType.POPUP_LOCATION)
                .build();

        ADXSdk.getInstance().initialize(mAct, adxConfiguration, new ADXSdk.OnInitializedListener() {
            @Override
            public void onCompleted(boolean b, ADXGDPR.ADXConsentState adxConsentState) {
                CUtils.LOGD(TAG, "광고 초기화 완료");
                // mAct is read when the callback runs, not when Init was called. If onDestroy has
                // cleared it first, InterstitialAd and BannerAd receive null and return early.
                InterstitialAd.shared().Init(mAct);
                RewardedAdStep.shared().Init(mAct);
                RewardedAdKatago.shared().Init(mAct);
                BannerAd.shared().Init(mAct);
            }
        });

    }

    public void onDestroy() {

        if (mAct != null) {
            setHideOverlay(mAct);
        }

        if (mAct != null) {
            mAct = null;
        }
    }

    /**
     * Acts only on Android 12 (API 31) and later, where Window.setHideOverlayWindows exists. On
     * older versions, or for a null activity, it does nothing.
     */
    public static void setHideOverlay(Activity act) {
        if(act != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                act.getWindow().setHideOverlayWindows(true);
            }
        }
    }

    /**
     * Allows overlay windows again (passes false); has no null check.
     */
    public static void setShowOverlay(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            act.getWindow().setHideOverlayWindows(false);
        }
    }

}
