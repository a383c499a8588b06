/*
 * Defines the custom-scheme strings that identify commands, each formed by appending a command
 * name to the shared scheme prefix. The class holds only static constants and no logic, so any
 * matching against these values happens in the code that reads them.
 */
package com.dalvetra.commonlibrary.constatns;

public class MobileRecv
{
    public static final String SOLTERIO  = "solterio://";
    public static final String SOLTERIO_APP_READY = SOLTERIO + "AppReady";
    public static final String SOLTERIO_READY_LOGIN = SOLTERIO + "ReadyLogin";
    public static final String SOLTERIO_SOLTERIO_LOGIN= SOLTERIO + "SolterioLogin";
    public static final String SOLTERIO_SOLTERIO_LOGIN_TRY= SOLTERIO + "SolterioLoginTry";
    public static final String SOLTERIO_SOLTERIO_MY_LOG= SOLTERIO + "SolterioMyLog";
    public static final String SOLTERIO_SOLTERIO_LOG = SOLTERIO + "SolterioLog";
    public static final String SOLTERIO_SOLTERIO_WEB_URL = SOLTERIO + "SolterioWebURL";
    public static final String SOLTERIO_PIP= SOLTERIO + "SolterioPIP";
    public static final String SOLTERIO_SNSSHARE= SOLTERIO + "SNSShare";
    public static final String SOLTERIO_SNS_LOGIN = SOLTERIO + "SNSLogin";
    public static final String SOLTERIO_SOLTERIO_INTERLOCK_COMPLETED = SOLTERIO + "SolterioInterlockCompleted";
    public static final String SOLTERIO_EXIT = SOLTERIO + "Exit";
    public static final String SOLTERIO_SHOW_VERSION = SOLTERIO + "ShowVersion";
    public static final String SOLTERIO_SNS_SHARE = SOLTERIO + "SNSShare";
    public static final String SOLTERIO_CAMERA = SOLTERIO + "camera";
    public static final String SOLTERIO_SHOW_BANNER_AD = SOLTERIO + "showBannderAd";
    public static final String SOLTERIO_HIDE_BANNER_AD = SOLTERIO + "hideBannderAd";
    public static final String SOLTERIO_POP_CLOSE = SOLTERIO + "popClose";
    public static final String SOLTERIO_POP_CLOSE_NO_SHOW_TODAY = SOLTERIO + "popCloseNoShowToday";
    public static final String SOLTERIO_REQ_SHOW_REWARD_AD = SOLTERIO + "ReqShowRewardAD";
    public static final String SOLTERIO_REQ_SHOW_STEP_REWARD_AD = SOLTERIO + "ReqShowStepRewardAD";
    public static final String SOLTERIO_REQ_SHOW_INTERS_AD = SOLTERIO + "ReqShowIntersAD";
    public static final String SOLTERIO_POP_OPEN_BROWSER = SOLTERIO + "popOpenBrowser";

    /**
     * These use lowercase snake_case command names, unlike the CamelCase names above; the exact
     * spelling and case are part of each value.
     */
    public static final String SOLTERIO_CAMERA_TEST = SOLTERIO + "camera_test";
    public static final String SOLTERIO_TGMALL = SOLTERIO + "tgmall";
    public static final String SOLTERIO_BET_INFO= SOLTERIO + "bet_info";
    public static final String SOLTERIO_SAVE_IMG_DATA_TO_MOBILE = SOLTERIO + "save_img_data_to_mobile";
    public static final String SOLTERIO_SAVE_SGF_TO_MOBILE = SOLTERIO + "save_sgf_to_mobile";

}
