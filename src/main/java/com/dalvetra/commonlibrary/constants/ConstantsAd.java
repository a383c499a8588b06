package com.dalvetra.commonlibrary.constants;

/**
 * The flags stay off and AD_COMPANY stays "" until UrlUtils.setAdFlag copies the cfg into them.
 */
public class ConstantsAd {

    // cfg 의 FLAG [c i r b] 로 UrlUtils.setAdFlag 에서 설정된다
    public static boolean AD_ENABLE = false;
    public static boolean AD_ENABLE_INTERS = false;
    public static boolean AD_ENABLE_REWARD = false;
    public static boolean AD_ENABLE_BANNER = false;
    public static String AD_COMPANY = "";

    // FLAG 첫 글자의 광고 회사 코드 (0: 광고 없음)
    public static final String AD_COMPANY_ADX = "2";

    // ADX 앱/광고 단위 ID
    public static final String ADX2_APP_ID = "solterio-adx-app";
    public static final String ADX2_INTERSTITIAL_UNIT_ID = "solterio-adx-interstitial";
    public static final String ADX2_REWARDED_UNIT_ID_KATAGO = "solterio-adx-rewarded-katago";
    public static final String ADX2_REWARDED_UNIT_ID = "solterio-adx-rewarded";

    // 보상 확인(SSV) 서버 주소
    public static final String SSV_URL = "https://api.service.example/client/mobile/api/ad/adReward.php";
    public static final String SSV_URL_STEP_REWARD = "https://api.service.example/client/mobile/api/ad/adStepReward.php";

    // 보상형 광고 종류 (RewardedAd.mType)
    public static final String AD_TYPE_STEP = "2";
    public static final String AD_TYPE_KATAGO = "9";

    // 보상 서버의 광고 번호
    public static final String AD_NUM_STEP = "2001";
    public static final String AD_NUM_KATAGO = "2009";

    // 단계 보상 수량 (S = 1..5, 범위를 벗어나면 양 끝 값)
    public static final int[] STEP_REWARD_AMOUNT = {10, 20, 30, 50, 100};
    // 카타고 보상 수량 (분석 1회)
    public static final int KATAGO_REWARD_AMOUNT = 1;

    public static boolean IsAdX() {
        // This is false while AD_COMPANY is still "".
        return AD_COMPANY_ADX.equals(AD_COMPANY);
    }

    public static String GetAdx2_AppID() {
        return ADX2_APP_ID;
    }

    public static String GetAdx2_InterstitialUnitID() {
        return ADX2_INTERSTITIAL_UNIT_ID;
    }

    public static String GetAdx2_RewardedAdIDKatago() {
        return ADX2_REWARDED_UNIT_ID_KATAGO;
    }

    public static String GetAdx2_RewardedAdID() {
        return ADX2_REWARDED_UNIT_ID;
    }

    public static String GetSSVUrl() {
        return SSV_URL;
    }

    public static String GetSSVUrlForStepReward() {
        return SSV_URL_STEP_REWARD;
    }

    public static String GetAdNum(String type) {
        // Every type other than AD_TYPE_KATAGO, including null, maps to the step ad number.
        return AD_TYPE_KATAGO.equals(type) ? AD_NUM_KATAGO : AD_NUM_STEP;
    }

    public static String GetAdType(String type) {
        return type;
    }

    /**
     * A Katago reward is always KATAGO_REWARD_AMOUNT, whatever step holds.
     */
    public static String GetAdAmount(String type, String step) {
        if (AD_TYPE_KATAGO.equals(type)) {
            return String.valueOf(KATAGO_REWARD_AMOUNT);
        }
        int nStep;
        try {
            // A null or non-numeric step throws NumberFormatException and is treated as step 1.
            nStep = Integer.parseInt(step);
        } catch (NumberFormatException e) {
            nStep = 1;
        }
        // The step is clamped to 1..5 and then used as a 1-based index. For example "3" gives 30,
        // "0" gives 10 and "9" gives 100.
        nStep = Math.max(1, Math.min(nStep, STEP_REWARD_AMOUNT.length));
        return String.valueOf(STEP_REWARD_AMOUNT[nStep - 1]);
    }
}
