/*
 * Singleton rewarded ad of type 9. Each reward goes through server verification via earnedReward,
 * and a successful claim sends "9,0000" to the web view.
 */
package com.dalvetra.libadx.adx2.rewardedad.adx;

import com.dalvetra.commonlibrary.constants.ConstantsAd;

public class RewardedAdKatago extends RewardedAd {

    public static RewardedAdKatago instance;

    public RewardedAdKatago() {
        setTAG("ADX:RewardedAdKatago");
        setAdUnitId(ConstantsAd.GetAdx2_RewardedAdIDKatago());
        setSsvUrl(ConstantsAd.GetSSVUrl());
        mType = "9";
    }

    /**
     * Creates the one instance on first call; later calls return that same instance.
     */
    public static RewardedAdKatago shared() {
        if (instance == null) {
            instance = new RewardedAdKatago();
        }
        return instance;
    }

    @Override
    protected void rewardUser() {
        earnedReward();
    }

    @Override
    protected String formatSuccessData(String type, String code) {
        return type + "," + code;
    }
}
