/*
 * Completes an InterstitialAd2 load. A null or error-bearing result puts the slot back to state 0
 * and reports the error. A good result moves it to state 2 and calls onLoad. A transport failure
 * resets the state, logs it and reports FAIL_SYSTEM.
 */
package com.tnkfactory.ad.pub;

import com.tnkfactory.ad.AdError;
import com.tnkfactory.ad.AdListener;
import com.tnkfactory.ad.InterstitialAdItem;
import com.tnkfactory.ad.Logger;

public final class InterstitialLoadCallback extends ResponseCallback {

    public final InterstitialAd2 owner;

    public InterstitialLoadCallback(InterstitialAd2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess(final Object item) {
        owner.ad = (AdData) item;

        if (owner.ad == null || owner.ad.hasError) {
            // Returning to 0 lets the slot be loaded again.
            owner.state = 0;
            final AdError error = owner.ad == null ? AdError.FAIL_NO_AD : owner.ad.toAdError();
            owner.notifyError(owner.adItem, error);
            return;
        }

        owner.state = 2;
        final InterstitialAdItem adItem = owner.adItem;
        final AdListener listener = owner.listener;
        if (listener != null) {
            listener.onLoad(adItem);
        }
    }

    @Override
    public final void onFailure(final Throwable t) {
        owner.state = 0;

        Logger.e("error #2102 : " + t.toString());

        owner.notifyError(owner.adItem, AdError.FAIL_SYSTEM);
    }
}
