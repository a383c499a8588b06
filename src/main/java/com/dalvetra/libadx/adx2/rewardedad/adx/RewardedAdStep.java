/*
 * Shared rewarded ad whose mType is chosen per show: showAdType sets any type, and showAdStep sets
 * type 2 together with a step. On reward, type 2 is verified by the server through earnedReward
 * and reports just "2" on success. Type "1,0" is sent straight to the web view with no server
 * call. Other types get nothing.
 */
package com.dalvetra.libadx.adx2.rewardedad.adx;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.utils.CUtils;

public class RewardedAdStep extends RewardedAd {

    public static RewardedAdStep instance;

    public RewardedAdStep() {
        setTAG("ADX:RewardedAdStep");
        setAdUnitId(ConstantsAd.GetAdx2_RewardedAdID());
        setSsvUrl(ConstantsAd.GetSSVUrlForStepReward());
    }

    public static RewardedAdStep shared() {
        if (instance == null) {
            instance = new RewardedAdStep();
        }
        return instance;
    }

    public void showAdType(String type) {
        CUtils.LOGD(TAG, "showAdType");

        mType = type;
        showAd();
    }

    public void showAdStep(String pSTEP) {
        CUtils.LOGD(TAG, "showAdStep");
        mType = "2";
        mStep = pSTEP;

        showAd();
    }

    @Override
    protected void rewardUser() {
        if (mType.equals("2")) {
            earnedReward();
        } else if (mType.equals("1,0")) {
            earnedRewardTerri(mType);
            // Resetting to 0 means a second reward without a new showAdType call triggers nothing.
            mType = "0";
        }
    }

    private void earnedRewardTerri(final String sData) {
        CUtils.LOGD(TAG, "earnedRewardTerri:" + sData);
        if (mAct == null) {
            return;
        }

        final Runnable mRunnable =
                () -> BaseGlobalApplication.AppManager.shared().GetBaseMainActivity().SendToWebView("CMD_AD_REWARDED", sData);
        this.mAct.runOnUiThread(mRunnable);
    }

    @Override
    protected String formatSuccessData(String type, String code) {
        return type;
    }
}
