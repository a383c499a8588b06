package com.dalvetra.commonlibrary.delegation;

import com.dalvetra.commonlibrary.utils.CUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  외부 activity 로의 접근을 delegation 하는 코드
 *  만일 외부 특정 activity를 실행해야 하는 상황이면, 이 delegation 코드를 상속받아서 로직을 강제하면 된다.
 */
public class OpenOtherAct {
    // 오늘 날짜로 이미 기록된 이벤트면 false 를 돌려준다
    public boolean OpenEventActivity(int idx, String url, String appId, String apppwd, String orgId)
    {
        // Stays true when the pref is empty or malformed, or has no entry for url. Each of these
        // either yields an empty object or throws JSONException, which is caught.
        boolean bOpenAD = true;

        String once = CUtils.GetPrefString("EVENT_ONCE_NEW");
        try {
            JSONObject root = once.equals("")? new JSONObject() : new JSONObject(once);

            String value = root.getString(url);
            if(value.equals(CUtils.GetDayString()))
                bOpenAD = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bOpenAD;
    }
    /**
     * An empty hook for subclasses to override.
     */
    public void OnOpenShopActivity() { };
}
