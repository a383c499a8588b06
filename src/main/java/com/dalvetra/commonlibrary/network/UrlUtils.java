package com.dalvetra.commonlibrary.network;

import android.graphics.Point;
import android.os.Build;
import android.view.Display;

import com.dalvetra.commonlibrary.BaseGlobalApplication.AppManager;
import com.dalvetra.commonlibrary.app.CCfg;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.File;

public class UrlUtils {

    /**
     * 시작 URL 생성
     */
    public static String getStartUrl(String windowFeature) {
        // 언어에 따른 URL 선택
        String indexHtml = "";
        if (CUtils.IsChinaLang()) {
            indexHtml = "index_ZHCN.html?WF=";
        } else {
            indexHtml = "index.html?WF=";
        }

        // 광고 가능 플래그 생성
        String adEnable = ConstantsAd.AD_ENABLE && ConstantsAd.AD_ENABLE_BANNER ? "1" : "0";
        String adEnableInters = ConstantsAd.AD_ENABLE_INTERS ? "1" : "0";
        String adEnableReward = ConstantsAd.AD_ENABLE_REWARD ? "1" : "0";

        // 광고 간격 및 디스플레이 정보
        String adGap = CCfg.shared().getCfgAdGap();
        String deviceKind = getDi(getDeviceKind());

        // FLAG is three digits in the order banner, interstitial, reward; for example "101" means
        // banner and reward are on. windowFeature is appended as given, so any separator it needs
        // must already be in the argument.
        return "file:///" + CUtils.GetRootFolder() + File.separator
                + indexHtml + Constants.PACKAGE_NAME + "&t=" + CUtils.GetTimeString()
                + "&FLAG=" + adEnable + adEnableInters + adEnableReward
                + "&DI=" + deviceKind
                + "&ADGAP=" + adGap
                + "&DEVICE_MODEL=" + Build.MODEL
                + windowFeature;
    }

    /**
     * 광고 플래그 설정
     */
    public static void setAdFlag() {
        ConstantsAd.AD_COMPANY = CCfg.shared().getCfgAdCompany();
        ConstantsAd.AD_ENABLE = CCfg.shared().getCfgAdEnable();
        ConstantsAd.AD_ENABLE_INTERS = CCfg.shared().getCfgAdEnableInters();
        ConstantsAd.AD_ENABLE_REWARD = CCfg.shared().getCfgAdEnableReward();
        ConstantsAd.AD_ENABLE_BANNER = CCfg.shared().getCfgAdEnableBannerAd();
    }

    /**
     * 디스플레이 정보 문자열 포맷 (DI 파라미터용)
     */
    public static String getDi(String deviceKind) {
        // Needs the main activity to be available, since the size is read from its window's
        // default display.
        Display display = AppManager.shared().GetBaseMainActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // For example "phone,1080,2220".
        return deviceKind + "," + width + "," + height;
    }

    /**
     * 디바이스 종류 반환 (phone 또는 pad)
     */
    public static String getDeviceKind() {
        String deviceKind = "phone";

        // 태블릿 또는 갤럭시 Z Fold는 pad로 취급
        boolean isZFold = isGalaxyZFold();
        // A Z Fold gets "pad" even when IsTablet reports false.
        if (Constants.IsTablet() || isZFold) {
            deviceKind = "pad";
        }

        return deviceKind;
    }

    /**
     * 갤럭시 Z Fold 폼 팩터 보유 확인
     */
    public static boolean isGalaxyZFold() {
        return Constants.IsGalaxyZFold();
    }
}
