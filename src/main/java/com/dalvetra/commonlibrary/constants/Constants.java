package com.dalvetra.commonlibrary.constants;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.solterio.BuildConfig;

import java.net.URLEncoder;

/**
 * Store-dependent switches keyed on PACKAGE_NAME. Until PACKAGE_NAME is set it is "", so every Is*
 * check returns false and GetCfgUrl returns the Korea cfg URL.
 */
public class Constants {

    // BaseGlobalApplication.onCreate 에서 설정된다
    public static String PACKAGE_NAME = "";

    // 앱(스토어)별 패키지 이름
    public static final String PACKAGE_KOREA = "com.dalvetra.solterio";
    public static final String PACKAGE_KOREA_LITE = "com.dalvetra.lite.solterio";
    public static final String PACKAGE_CHINA = "com.dalvetra.zhcn.solterio";
    public static final String PACKAGE_CHINA_LITE = "com.dalvetra.lite.zhcn.solterio";

    // 앱 설정 파일(cfg) 주소
    public static final String CFG_URL_KOREA = "https://download.korea-cdn.example/mobile/down_korea/service/cfg/WebSolterio.cfg";
    public static final String CFG_URL_KOREA_LITE = "https://download.korea-cdn.example/mobile/down_korea/service/cfg/WebSolterioLite.cfg";
    public static final String CFG_URL_CHINA = "https://download.china-cdn.example/mobile/cfg/WebSolterio.cfg";
    public static final String CFG_URL_CHINA_LITE = "https://download.china-cdn.example/mobile/cfg/WebSolterioLite.cfg";

    // 앱에 내장된 웹 번들(WebSolterio.zip)의 웹 버전과 파일 버전
    public static final int WEB_VERSION = BuildConfig.FILE_VER_BET;
    /**
     * WEB_VERSION and FILE_VERSION come from the same BuildConfig field, so they are always equal.
     */
    public static final int FILE_VERSION = BuildConfig.FILE_VER_BET;

    public static boolean IsKorea() {
        // Calling equals on the constant lets a null PACKAGE_NAME give false instead of throwing.
        return PACKAGE_KOREA.equals(PACKAGE_NAME);
    }

    public static boolean IsKoreaLite() {
        return PACKAGE_KOREA_LITE.equals(PACKAGE_NAME);
    }

    // 중국 스토어 앱 (라이트 포함)
    public static boolean IsChina() {
        // This is also true for the lite China package, so callers that need to tell the two apart
        // must test IsChinaLite first.
        return PACKAGE_CHINA.equals(PACKAGE_NAME) || IsChinaLite();
    }

    public static boolean IsChinaLite() {
        return PACKAGE_CHINA_LITE.equals(PACKAGE_NAME);
    }

    public static String GetCfgUrl() {
        // The order matters because IsChina is also true for the lite package. Any unknown
        // package, including "", falls through to the Korea URL.
        if (IsChinaLite()) return CFG_URL_CHINA_LITE;
        if (IsChina()) return CFG_URL_CHINA;
        if (IsKoreaLite()) return CFG_URL_KOREA_LITE;
        return CFG_URL_KOREA;
    }

    public static int GetWebVersion() {
        return WEB_VERSION;
    }

    public static int GetFileVersion() {
        return FILE_VERSION;
    }

    // 버전 정보에 붙는 스토어 표시 (기본 스토어는 "")
    public static String getStoreCodeLabel() {
        // Same order as GetCfgUrl, for the same reason.
        if (IsChinaLite()) return "CN-LITE";
        if (IsChina()) return "CN";
        if (IsKoreaLite()) return "LITE";
        return "";
    }

    // 중국 스토어: 앱을 설치한 마켓의 패키지 이름
    public static final String ZHCN_BAIDU = "com.baidu.appsearch";
    public static final String ZHCN_360 = "com.qihoo.appstore";
    public static final String ZHCN_TENCENT = "com.tencent.android.qqdownloader";

    public static boolean IsBaidu() {
        return ZHCN_BAIDU.equals(GetInstallerPackageName());
    }

    public static boolean Is360() {
        return ZHCN_360.equals(GetInstallerPackageName());
    }

    public static boolean IsTencent() {
        return ZHCN_TENCENT.equals(GetInstallerPackageName());
    }

    // 앱을 설치한 마켓 (알 수 없으면 null)
    public static String GetInstallerPackageName() {
        Context ctx = BaseGlobalApplication.getGlobalApplicationContext();
        // This can return null when the installer is unknown. The constant-first equals in
        // IsBaidu, Is360 and IsTencent then gives false.
        return ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
    }

    // 중국 앱은 개인정보 동의 전에는 자동 로그인을 하지 않는다
    public static boolean requiresColdStartConsent() {
        return IsChina();
    }

    public static String GetUrlEncode(String s) {
        try {
            // Any failure gives "". A null s also gives "", because URLEncoder throws on null and
            // the exception is caught.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // 화면 크기가 large 이상이면 태블릿
    public static boolean IsTablet() {
        // The mask keeps only the size bits, so both large and xlarge count as a tablet.
        int size = BaseGlobalApplication.getGlobalApplicationContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // 갤럭시 Z Fold (모델명 SM-F9xx)
    public static boolean IsGalaxyZFold() {
        // MODEL is checked for null before startsWith. The manufacturer match ignores case.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("SM-F9");
    }
}
