/*
 * Reward video slot. load refuses a missing placement id, a slot that is not idle and a throttled
 * placement, then marks the slot loading and asks RewardVideoLoader for an ad matching the screen
 * orientation; RewardVideoLoadCallback finishes the load. show accepts only a loaded slot, marks
 * it shown (state 3) and posts RewardShowTask on a freshly set-up AdContainer. Show failures go to
 * onShowFail when the listener is a RewardVideoAdListener, and to onError otherwise.
 */
package com.tnkfactory.ad.pub;

import android.app.Activity;
import android.content.Context;

import com.tnkfactory.ad.AdError;
import com.tnkfactory.ad.AdItem;
import com.tnkfactory.ad.Logger;
import com.tnkfactory.ad.RewardVideoAdItem;
import com.tnkfactory.ad.RewardVideoAdListener;

/**
 * 공개 API - 동영상 전면 광고
 *
 * RewardVideoAdItem 의 기능 구현
 *
 */
public final class RewardVideoAd extends AdSlot {

    public final RewardVideoAdItem adItem;
    public AdPopupView popupView;

    public RewardVideoAd(final AdItem adItem, final String placementId) {
        super(placementId);
        this.adItem = (RewardVideoAdItem) adItem;
    }

    @Override
    public final void load(final Context context, final boolean reload) {
        if (!this.hasPlacementId()) {
            this.notifyError(adItem, AdError.FAIL_NO_PLACEMENT_ID);
            return;
        }

        if (this.state != 0) {
            this.notifyError(adItem, AdError.FAIL_DUP_LOAD);
            return;
        }
        if (!this.canLoad(context)) {
            this.notifyError(adItem, AdError.FAIL_CANCELED);
            return;
        }
        this.state = 1;
        // Orientation 0 maps to request type 0; any other value maps to 1.
        int type = LayoutUtils.getScreenInfo(context).orientation == 0 ? 0 : 1;
        new RewardVideoLoader(context).request(placementId, type, reload, new RewardVideoLoadCallback(this));
    }

    @Override
    public final void onResume() {
        // Requires popupView to be set. Sends an empty message with what 0 to its handler.
        popupView.handler.sendEmptyMessage(0);
    }

    @Override
    public final void show(final Context context) {
        try {
            if (this.state == 3) {
                final AdError error = AdError.FAIL_DUP_SHOW;
                if (listener != null) {
                    if (listener instanceof RewardVideoAdListener) {
                        ((RewardVideoAdListener) listener).onShowFail(adItem, error);
                    } else {
                        listener.onError(adItem, error);
                    }
                }
                return;
            }
            if (this.state == 0 || this.state == 1) {
                final AdError error = AdError.FAIL_SHOW_BEFORE_LOAD;
                if (listener != null) {
                    if (listener instanceof RewardVideoAdListener) {
                        ((RewardVideoAdListener) listener).onShowFail(adItem, error);
                    } else {
                        listener.onError(adItem, error);
                    }
                }
                return;
            }
            // Set before the container is built, so the slot stays in state 3 even if setup fails
            // below, and any later show gets FAIL_DUP_SHOW.
            this.state = 3;

            final AdContainer adContainer = new AdContainer(context);
            // 광고 설정 값으로 방향 설정
            final boolean bottomExit = ad.bottomExit;
            // context must be an Activity; any other context makes the cast throw, which the catch
            // below reports as FAIL_SYSTEM. The show task is posted to the container rather than
            // run here.
            if (adContainer.setUp(ad.layoutSpec, bottomExit) == true && ((Activity) context).isFinishing() == false) {
                adContainer.post(new RewardShowTask(this, adContainer));
            } else {
                final AdError error = AdError.FAIL_FINISHED_ACTIVITY;
                if (listener != null) {
                    if (listener instanceof RewardVideoAdListener) {
                        ((RewardVideoAdListener) listener).onShowFail(adItem, error);
                    } else {
                        listener.onError(adItem, error);
                    }
                }
            }

        } catch (Exception e) {

            // Any exception in the steps above ends here. It is reported as FAIL_SYSTEM, then
            // logged and printed.
            final AdError error = AdError.FAIL_SYSTEM;
            if (listener != null) {
                if (listener instanceof RewardVideoAdListener) {
                    ((RewardVideoAdListener) listener).onShowFail(adItem, error);
                } else {
                    listener.onError(adItem, error);
                }
            }

            Logger.e(e.getMessage());
            e.printStackTrace();
        }
    }
}
