// Part of the stand-in for the ADX ads SDK (com.adxcorp), which Maven Central does not serve: the
// load/show cycle shared by the interstitial and rewarded stand-ins. A load succeeds once the SDK is
// initialized and the ad unit id is not empty. "Showing" a plain ad writes it to the log and then
// reports, each on the main looper: impression, (reward), closed. A shown ad is used up; the next
// show needs a new load.
package com.adxcorp.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adxcorp.util.ADXLogUtil;

abstract class FullScreenAd {
    protected final Activity activity;
    protected final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean loaded = false;
    private boolean destroyed = false;

    FullScreenAd(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    abstract void onLoaded();

    abstract void onError(int errorCode);

    abstract void onFailedToShow();

    abstract void onImpression();

    /** Rewarded ads grant their reward here; interstitials grant nothing. */
    void onFinishedWatching() {
    }

    abstract void onClosed();

    public void loadAd() {
        if (destroyed) {
            return;
        }
        if (!ADXSdk.getInstance().isInitialized()) {
            post(() -> onError(ADXSdk.ERROR_NOT_INITIALIZED));
            return;
        }
        if (adUnitId == null || adUnitId.isEmpty()) {
            post(() -> onError(ADXSdk.ERROR_INVALID_AD_UNIT));
            return;
        }
        ADXLogUtil.d("ADX", getClass().getSimpleName() + " load " + adUnitId);
        post(() -> {
            loaded = true;
            onLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded && !destroyed;
    }

    public void show() {
        if (!isLoaded()) {
            post(this::onFailedToShow);
            return;
        }
        loaded = false;
        ADXLogUtil.d("ADX", getClass().getSimpleName() + " shown " + adUnitId);
        post(this::onImpression);
        post(this::onFinishedWatching);
        post(this::onClosed);
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        main.removeCallbacksAndMessages(null);
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (!destroyed) {
                r.run();
            }
        });
    }
}
