/*
 * Keeps one full-screen interstitial ad loaded and shows it on request. Init creates the ad for
 * the configured unit ID, attaches a listener and starts the first load. Each close starts a new
 * load, so a later showAd can find one ready. showAd allows overlay windows first, and overlays
 * are hidden again through Adx2 when the ad closes, fails to show or errors, or when nothing could
 * be shown. When no ad is ready, a command message tells the web page.
 */
package com.dalvetra.libadx.adx2;

import android.app.Activity;
import android.util.Log;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.constants.ConstantsAd;

public class InterstitialAd {

    private final static String TAG = "[WebSolterio] "+InterstitialAd.class.getSimpleName() ;

    public static InterstitialAd instance = null;
    private Activity mAct = null;
    /**
     * Set together with mAct in Init and cleared in onDestroy.
     */
    private com.adxcorp.ads.InterstitialAd interstitialAd = null;

    public static InterstitialAd shared() {
        if (instance == null) {
            instance = new InterstitialAd();
        }
        return instance;
    }

    private InterstitialAd() {

    }

    public void Init(Activity act) {

        if (!ConstantsAd.AD_ENABLE_INTERS) return;

        if (act == null) return;

        mAct = act;

        interstitialAd = new com.adxcorp.ads.InterstitialAd(mAct, ConstantsAd.GetAdx2_InterstitialUnitID());
        interstitialAd.setInterstitialListener(new com.adxcorp.ads.InterstitialAd.InterstitialListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "Interstitial onAdLoaded");
            }

            @Override
            public void onAdError(int errorCode) {
                Log.d(TAG, "Interstitial onAdError : " + errorCode);

                // On error, failure to show or close, overlay hiding is applied again because
                // showAd calls setShowOverlay first.
                if (mAct != null) {
                    Adx2.setHideOverlay(mAct);
                }
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "Interstitial onAdClicked");
            }

            @Override
            public void onAdImpression() {
                Log.d(TAG, "Interstitial onAdImpression");
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "Interstitial onAdClosed");
                // Loading the next ad right after a close keeps one ready for the following
                // showAd.
                interstitialAd.loadAd();
                if (mAct != null) {
                    Adx2.setHideOverlay(mAct);
                }
            }

            @Override
            public void onAdFailedToShow() {
                Log.d(TAG, "Interstitial onAdFailedToShow");
                Log.d(TAG, "onAdFailedToShow");
                if (mAct != null) {
                    Adx2.setHideOverlay(mAct);
                }
            }
        });
        Log.d(TAG, "Interstitial loadAd");
        interstitialAd.loadAd();

    }

    public void showAd() {

        if (mAct == null) return;

        Adx2.setShowOverlay(mAct);

        // isLoaded is false while a load is still in progress, so a show request during loading
        // takes the else branch and starts another load.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            Log.d(TAG, "Interstitial showAd");
        } else {
            if (interstitialAd != null) {
                Log.d(TAG, "Interstitial showAd loadAd");
                interstitialAd.loadAd();

                // Sends the not-ready command with an empty payload to the page, through whichever
                // main activity AppManager currently holds.
                BaseGlobalApplication.AppManager.shared().GetBaseMainActivity().SendToWebView("CMD_AD_INTER_SHOW_BUT_NOT_READY", "");
            }
            // No ad is shown, so no close or error hides the overlay later.
            Adx2.setHideOverlay(mAct);
        }
    }

    public void onDestroy() {

        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        if (mAct != null) {
            mAct = null;
        }
    }
}
