package com.dalvetra.commonlibrary.constants;

public class MobileRecv {
    /**
     * The bare scheme prefix that every other constant here starts with, usable to tell app
     * requests apart from ordinary page URLs.
     */
    public static final String SOLTERIO = "solterio://";
    public static final String SOLTERIO_APP_READY = "solterio://AppReady";
    public static final String SOLTERIO_EXIT = "solterio://Exit";
    public static final String SOLTERIO_EXIT_PROMO_OPEN = "solterio://ExitPromoOpen";
    public static final String SOLTERIO_READY_LOGIN = "solterio://ReadyLogin";
    public static final String SOLTERIO_GAME_STATE = "solterio://GameState";
    public static final String SOLTERIO_SOLTERIO_LOGIN = "solterio://SolterioLogin";
    public static final String SOLTERIO_SOLTERIO_LOGIN_TRY = "solterio://SolterioLoginTry";
    public static final String SOLTERIO_SOLTERIO_INTERLOCK_COMPLETED = "solterio://SolterioInterlockCompleted";
    public static final String SOLTERIO_SOLTERIO_MY_LOG = "solterio://SolterioMyLog";
    public static final String SOLTERIO_SOLTERIO_LOG = "solterio://SolterioLog";
    public static final String SOLTERIO_SOLTERIO_WEB_URL = "solterio://SolterioWebURL";
    public static final String SOLTERIO_SHOW_VERSION = "solterio://ShowVersion";
    public static final String SOLTERIO_SET_PRIVACY_AGREED = "solterio://SetPrivacyAgreed";
    public static final String SOLTERIO_PIP = "solterio://SolterioPIP";

    public static final String SOLTERIO_POINT_SHOP_ITEMS = "solterio://PointShopItems";
    public static final String SOLTERIO_POINT_SHOP_BUY_RESULT = "solterio://PointShopBuyResult";
    public static final String SOLTERIO_REQ_SHOW_REWARD_AD = "solterio://ReqShowRewardAD";
    public static final String SOLTERIO_REQ_SHOW_INTERS_AD = "solterio://ReqShowIntersAD";
    public static final String SOLTERIO_REQ_SHOW_STEP_REWARD_AD = "solterio://ReqShowStepRewardAD";

    public static final String SOLTERIO_SNS_LOGIN = "solterio://SNSLogin";
    public static final String SOLTERIO_SNS_SHARE = "solterio://SNSShare";
    /**
     * These values are lowercase or snake case, unlike the Pascal case ones above, so any
     * comparison has to keep that case.
     */
    public static final String SOLTERIO_CAMERA = "solterio://camera";
    public static final String SOLTERIO_CAMERA_TEST = "solterio://camera_test";
    public static final String SOLTERIO_BET_INFO = "solterio://bet_info";
    public static final String SOLTERIO_TGMALL = "solterio://tgmall";
    public static final String SOLTERIO_MEMBER_SHOP = "solterio://member_shop";
    /**
     * Holds the same string as SOLTERIO_SNS_SHARE, so a dispatcher comparing values cannot tell
     * the two apart.
     */
    public static final String SOLTERIO_SNSSHARE = "solterio://SNSShare";    

    public static final String SOLTERIO_OPEN_SGF_FROM_MOBILE = "solterio://open_sgf_from_mobile";
    public static final String SOLTERIO_SAVE_IMG_DATA_TO_MOBILE = "solterio://save_img_data_to_mobile";
    public static final String SOLTERIO_SAVE_SGF_TO_MOBILE = "solterio://save_sgf_to_mobile";

    /**
     * The popup values are in camel case; popCloseNoShowToday is a separate string from popClose,
     * and neither is a prefix of the other.
     */
    public static final String SOLTERIO_POP_CLOSE = "solterio://popClose";
    public static final String SOLTERIO_POP_CLOSE_NO_SHOW_TODAY = "solterio://popCloseNoShowToday";
    public static final String SOLTERIO_POP_OPEN_BROWSER = "solterio://popOpenBrowser";

    /**
     * The values are spelled showBannderAd and hideBannderAd, and they must match the URL the page
     * sends character for character.
     */
    public static final String SOLTERIO_SHOW_BANNER_AD = "solterio://showBannderAd";
    public static final String SOLTERIO_HIDE_BANNER_AD = "solterio://hideBannderAd";
}
