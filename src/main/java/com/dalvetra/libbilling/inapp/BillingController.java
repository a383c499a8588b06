/*
 * Adapts BillingManager's update callbacks to an IBillingController. The inner UpdateListener,
 * handed to the manager through getUpdateListener, logs each event and forwards it. Purchase lists
 * are split into one call per purchase, and consume results are passed on without their token.
 */
package com.dalvetra.libbilling.inapp;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.util.List;

public class BillingController {
    private static final String TAG = "[WebSolterio] " + BillingController.class.getSimpleName();

    private final IBillingController mBCListener;
    private final UpdateListener mUpdateListener;

    public BillingController(IBillingController listener) {
        mBCListener = listener;
        mUpdateListener = new UpdateListener();
    }

    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    /**
     * method: 결재 과정발생하는 이벤트들을 처리합니다.
     */
    public class UpdateListener implements BillingManager.BillingUpdatesListener {

        /**
         * Private so only the enclosing controller, whose mBCListener it calls, can create it.
         */
        private UpdateListener() {}

        @Override
        public void onBillingClientSetupFinished() {
            mBCListener.onBillingManagerSetupFinished();
        }

        @Override
        public void onConsumeFinished(String token, int result) {

            CUtils.LOGD("onConsumeFinished");
            if (result == BillingClient.BillingResponseCode.OK) {
                CUtils.LOGD(TAG, "Consumption successful. Provisioning.");
            } else {
                CUtils.LOGE(TAG, "Consumption failed. result:" + result);
            }
            // Forwarded on both success and failure; the receiver decides what to show.
            mBCListener.onConsumeFinished(result);
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {

            CUtils.LOGD(TAG, "onPurchasesUpdated");
            // Iterates the manager's own purchase list, which the manager clears at its next
            // update.
            for (Purchase purchase : purchases) {
                String productKey = purchase.getProducts().get(0);

                CUtils.LOGD(TAG, "onPurchasesUpdated 구매제품코드 : " + productKey);

                mBCListener.onPurchasesUpdated(purchase);
            }
        }
    }
}
