/*
 * Process-wide holder for two parsed configuration tables, a main one and a global one, each
 * mapping a key to rows of string cells. Outside code stores the tables with SetData and
 * SetGlobalData, and the getters then read them. Most getters take the first cell of the first row
 * and fall back to 0 or an empty string when the key, row or cell is missing. The FLAG value is
 * cached in mFlag, and its first four characters are read by position as advertising switches.
 */
package com.dalvetra.commonlibrary.app;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class CCfg {
    private static final CCfg instance = new CCfg();

    /**
     * The ad getters fill this from FLAG while it is empty. SetData does not reset it, so a new
     * FLAG is picked up only after mFlag is set back to empty.
     */
    public String mFlag = ""; // 캐시된 FLAG 값

    private CCfg(){}
    public static CCfg shared() {
        return instance;
    }

    /**
     * Null until SetData is called.
     */
    private HashMap<String, List<List<String>>> cfgData;
    private HashMap<String, List<List<String>>> cfgGlobalData;

    public HashMap<String, List<List<String>>> GetData() {
        return cfgData;
    }
    public void SetData(HashMap<String, List<List<String>>> data) {
        cfgData = data;
    }

    public HashMap<String, List<List<String>>> GetGlobalData() {
        return cfgGlobalData;
    }
    public void SetGlobalData(HashMap<String, List<List<String>>> data) {
        cfgGlobalData = data;
    }


    // =============================================================================================
    public List<List<String>> getServicePossible() {
        // Unlike the scalar getters this has no guard: it needs SetData first and returns null
        // when the key is absent.
        return cfgData.get("SERVICE_POSSIBLE");
    }

    public int getCfgWebVersion() {
        int nRet = 0;
        try {
            List<List<String>> cfg = cfgData.get("WEB_VERSION");
            if (cfg == null) return 0;
            if (cfg.size() < 1) return 0;
            List<String> line = cfg.get(0);
            if (line.size() < 1) return 0;
            // Reads the first cell of the first row as an int: a row like ["12", "x"] gives 12,
            // while "abc" throws NumberFormatException and the catch returns 0. A null cfgData
            // before SetData lands in the same catch.
            nRet = Integer.parseInt(line.get(0));
        } catch (Exception e) { return 0; }
        return nRet;
    }

    public int getCfgAppVersion() {
        int nRet = 0;
        try {
            List<List<String>> cfg = cfgData.get("APP_VERSION");
            if (cfg == null) return 0;
            if (cfg.size() < 1) return 0;
            List<String> line = cfg.get(0);
            if (line.size() < 1) return 0;
            nRet = Integer.parseInt(line.get(0));
        } catch (Exception e) { return 0; }
        return nRet;
    }

    public int getCfgFileVersion() {
        int nRet = 0;
        try {
            List<List<String>> cfg = cfgData.get("FILE_VERSION");
            if (cfg == null) return 0;
            if (cfg.size() < 1) return 0;
            List<String> line = cfg.get(0);
            if (line.size() < 1) return 0;
            nRet = Integer.parseInt(line.get(0));
        } catch (Exception e) { return 0; }
        return nRet;
    }

    public List<List<String>> getCfgUpdateFile() {
        return cfgData.get("FILE");
    }

    /**
     * getCfgApkDownloadURL: APK 다운로드 URL 반환
     * 서버 cfg에 APK_DOWNLOAD_URL이 있으면 사용, 없으면 빈 문자열 반환
     */
    public String getCfgApkDownloadURL() {
        String result = "";
        try {
            List<List<String>> cfg = cfgData.get("APK_DOWNLOAD_URL");
            if (cfg == null) return "";
            if (cfg.size() < 1) return "";
            List<String> line = cfg.get(0);
            if (line.size() < 1) return "";
            result = line.get(0);
        }
        catch (Exception e) { return ""; }
        return result;
    }

    public String getCfgFlag() {
        String result = "";
        try {
            List<List<String>> cfg = cfgData.get("FLAG");
            if (cfg == null) return "";
            if (cfg.size() < 1) return "";
            List<String> line = cfg.get(0);
            if (line.size() < 1) return "";
            result = line.get(0);
        }
        catch (Exception e) { return ""; }
        return result;
    }
    public String getCfgAdCompany() {
        // An empty FLAG leaves mFlag empty, so the lookup repeats on every call until the config
        // supplies a value.
        if(Objects.equals(mFlag, "")){mFlag = getCfgFlag();}

        if(mFlag.length() > 0)
            return mFlag.substring(0, 1);
        return "";
    }
    // 광고 전체 ON/OFF
    public boolean getCfgAdEnable() {
        String strAdCompany = getCfgAdCompany();
        // Ads are off when the company character is missing or '0'. Example FLAG "1101": company
        // "1" turns ads on, position 1 '1' turns interstitials on, position 2 '0' turns rewards
        // off, and position 3 '1' turns banners on.
        return !strAdCompany.equals("") && !strAdCompany.equals("0");
    }
    // 전면 광고 On/Off(0:OFF, 1:ON)
    public boolean getCfgAdEnableInters() {
        if(Objects.equals(mFlag, "")){mFlag = getCfgFlag();}
        // The length check keeps charAt in range, so a FLAG shorter than two characters reads as
        // off.
        return (mFlag.length() > 1) && (mFlag.charAt(1) =='1');
    }
    // 보상형 광고 On/Off(0:OFF, 1:ON)
    public boolean getCfgAdEnableReward() {
        if(Objects.equals(mFlag, "")){mFlag = getCfgFlag();}
        return (mFlag.length() > 2) && (mFlag.charAt(2) =='1');
    }
    // 배너 광고 On/Off(0:OFF, 1:ON)
    public boolean getCfgAdEnableBannerAd() {
        if(Objects.equals(mFlag, "")){mFlag = getCfgFlag();}
        return (mFlag.length() > 3) && (mFlag.charAt(3) =='1');
    }



    public String getCfgAdGap() {
        String result = "";
        try {
            List<List<String>> cfg = cfgData.get("ADGAP");
            if (cfg == null) return "";
            if (cfg.size() < 1) return "";
            List<String> line = cfg.get(0);
            if (line.size() < 1) return "";
            result = line.get(0);
        }
        catch (Exception e) { return ""; }
        return result;
    }


    public List<List<String>> getServiceGlobalPossible() {
        // Reads the global table, so it needs SetGlobalData first and returns null when the key is
        // absent.
        return cfgGlobalData.get("SERVICE_POSSIBLE");
    }

    // 한국 서버시간 정보
    public String getKoreaTimeInfo() {
        String result = "";
        try {
            // Returns the raw first cell; nothing here parses it or applies a time zone.
            List<List<String>> cfg = cfgGlobalData.get("TIME");
            if (cfg == null) return "";
            if (cfg.size() < 1) return "";
            List<String> line = cfg.get(0);
            if (line.size() < 1) return "";
            result = line.get(0);
        }
        catch (Exception e) { return ""; }
        return result;
    }

    // 중국 서버시간 정보
    public String getChinaTimeInfo() {
        String result = "";
        try {
            List<List<String>> cfg = cfgGlobalData.get("TIME_CH");
            if (cfg == null) return "";
            if (cfg.size() < 1) return "";
            List<String> line = cfg.get(0);
            if (line.size() < 1) return "";
            result = line.get(0);
        }
        catch (Exception e) { return ""; }
        return result;
    }
}
