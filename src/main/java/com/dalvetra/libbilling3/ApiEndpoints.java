/*
 * Holds the server endpoints used by the billing code. Two are public constants. Four private ones
 * are built by appending a path to an API or shop base and are exposed through getters. All values
 * are fixed when the class loads.
 */
package com.dalvetra.libbilling3;

public class ApiEndpoints {

    private static final String BASE_API_URL = "https://api.service.example/client/mobile/api/";
    private static final String BASE_SHOP_URL = "https://api.service.example/client/mobile/android/shop/";

    public static final String IN_APP_CONFORM_URL = "https://api.service.example/client/mobile/pay/createAndroid.php";

    public static final String URL_GET_GEM = "http://util.service.example/inapp/getGem.php";

    /**
     * Each value here is a base string followed by a path, so changing a base moves every URL
     * built from it.
     */
    private static final String URL_MONTHLY_PAYMENT_LIMIT = BASE_API_URL + "cash/getMonthOrderLimit.php";
    private static final String URL_MEMBERSHIP_INFO = BASE_API_URL + "shop/getBuyMembershipInfo.php";
    private static final String URL_AVATAR_LIST = BASE_SHOP_URL + "avata_json.php";
    private static final String URL_AVATAR_BUY = BASE_SHOP_URL + "avata_buy.php";

    public static String getMonthlyPaymentLimitUrl() {
        return URL_MONTHLY_PAYMENT_LIMIT;
    }

    public static String getMembershipInfoUrl() {
        return URL_MEMBERSHIP_INFO;
    }

    public static String getAvatarListUrl() {
        return URL_AVATAR_LIST;
    }

    public static String getAvatarBuyUrl() {
        return URL_AVATAR_BUY;
    }
}
