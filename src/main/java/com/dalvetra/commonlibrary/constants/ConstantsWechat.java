/*
 * Groups the WeChat app IDs, the SDK ticket endpoint URL and the intent extra key used for WeChat
 * extInfo.
 */
package com.dalvetra.commonlibrary.constants;

public class ConstantsWechat {
    // WeChat
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_APP_ID_CHINA_LITE = "YOUR_WECHAT_APP_ID_CHINA_LITE";
    public static final String URL_WECHAT_TICKET = "http://client.baduk-portal.example/sns/mobile/WeChatSDKTicket.php";

    // WeChat extInfo intent extra
    public static final String EXTRA_WECHAT_EXT_INFO = "wechat_extInfo";

}
