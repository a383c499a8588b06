// Stand-in for the ADX ads SDK's RewardedAd (com.adxcorp), which Maven Central does not serve.
// Loads and "shows" a plain ad (see FullScreenAd); the viewer always watches it to the end, so the
// listener hears loaded, impression, rewarded, closed.
package com.adxcorp.ads;

import android.app.Activity;

public class RewardedAd extends FullScreenAd {

    public interface RewardedAdListener {
        void onAdLoaded();

        void onAdError(int errorCode);

        void onAdClicked();

        void onAdImpression();

        void onAdClosed();

        void onAdRewarded();

        void onAdFailedToShow();
    }

    private RewardedAdListener listener;

    public RewardedAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    public void setRewardedAdListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onLoaded() {
        if (listener != null) listener.onAdLoaded();
    }

    @Override
    void onError(int errorCode) {
        if (listener != null) listener.onAdError(errorCode);
    }

    @Override
    void onFailedToShow() {
        if (listener != null) listener.onAdFailedToShow();
    }

    @Override
    void onImpression() {
        if (listener != null) listener.onAdImpression();
    }

    @Override
    void onFinishedWatching() {
        if (listener != null) listener.onAdRewarded();
    }

    @Override
    void onClosed() {
        if (listener != null) listener.onAdClosed();
    }
}
