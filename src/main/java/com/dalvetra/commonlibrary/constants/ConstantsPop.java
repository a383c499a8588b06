/*
 * Holds the popup event settings as mutable static fields and the popup JSON endpoints, and picks
 * the endpoint by region.
 */
package com.dalvetra.commonlibrary.constants;

public class ConstantsPop {

    

    // POP
    public static String EVENT_POP_URL = "";
    public static boolean EVENT_POP_ON = false;
    public static Long EVENT_POP_STIME = 0L;
    public static Long EVENT_POP_ETIME = 0L;
    public static Integer EVENT_SHOW = 0;

    

    public static final String URL_POP_SYSTEM = "http://client.baduk-portal.example/pm/popup.json";
    public static final String URL_POP_SYSTEM_ZHCN = "http://client.baduk-portal.example/pm/popup.json";     // Only Chinese
    public static final String URL_POP_SYSTEM_TEST = "http://client.baduk-portal.example/pm/popup_test.json";
    

    /**
     * Starts from the default URL and switches only when Constants.IsChina() is true; both
     * constants hold the same address, so the result does not differ today.
     */
    public static String GetPopAutoSystemUrl() {
        String url = URL_POP_SYSTEM;
        if (Constants.IsChina())
            url = URL_POP_SYSTEM_ZHCN;
        return url;
    }

   
}
