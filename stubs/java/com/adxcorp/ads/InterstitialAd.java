// Stand-in for the ADX ads SDK's InterstitialAd (com.adxcorp), which Maven Central does not serve.
// Loads and "shows" a plain ad (see FullScreenAd); the listener hears loaded, impression, closed.
package com.adxcorp.ads;

import android.app.Activity;

public class InterstitialAd extends FullScreenAd {

    public interface InterstitialListener {
        void onAdLoaded();

        void onAdError(int errorCode);

        void onAdClicked();

        void onAdImpression();

        void onAdClosed();

        void onAdFailedToShow();
    }

    private InterstitialListener listener;

    public InterstitialAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    public void setInterstitialListener(InterstitialListener listener) {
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
    void onClosed() {
        if (listener != null) listener.onAdClosed();
    }
}
