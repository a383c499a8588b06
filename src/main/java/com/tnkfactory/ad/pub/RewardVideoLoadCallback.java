/*
 * Completes a RewardVideoAd load. A missing or error-bearing ad, or an ad whose type is not 1,
 * returns the slot to state 0 with an error. A valid ad moves it to state 2 and calls onLoad. A
 * transport failure resets the state, logs it and reports FAIL_SYSTEM.
 */
package com.tnkfactory.ad.pub;

import com.tnkfactory.ad.AdError;
import com.tnkfactory.ad.AdListener;
import com.tnkfactory.ad.Logger;
import com.tnkfactory.ad.RewardVideoAdItem;

public final class RewardVideoLoadCallback extends ResponseCallback {

    public final RewardVideoAd owner;

    public RewardVideoLoadCallback(RewardVideoAd owner) {
        this.owner = owner;
    }

    @Override
    public final void onSuccess(final Object item) {
        owner.ad = (AdData) item;

        // 광고 확인
        if (owner.ad == null || owner.ad.hasError) {
            owner.state = 0;
            final AdError error = owner.ad == null ? AdError.FAIL_NO_AD : owner.ad.toAdError();
            owner.notifyError(owner.adItem, error);
            return;
        }

        // 광고 타입이 비디오 타입인지 확인
        if (owner.ad.adType != 1) {
            // State 0 lets the slot be loaded again. owner.ad still holds the rejected data.
            owner.state = 0;
            final AdError error = AdError.FAIL_AD_TYPE_INCORRECT;
            owner.notifyError(owner.adItem, error);
            return;
        }

        owner.state = 2;

        final RewardVideoAdItem adItem = owner.adItem;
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
