/*
 * On creation, hands this activity, an intent aimed at MainActivity and an app id string to the
 * shared CSNSWechat instance.
 */
package com.dalvetra.solterio.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.libwechat.CSNSWechat;
import com.dalvetra.solterio.MainActivity;

public class WXEntryActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is built from the global application context rather than from this activity.
        Intent intent = new Intent(BaseGlobalApplication.getGlobalApplicationContext(), MainActivity.class);
        CSNSWechat.shared().OnCreate(this, intent, "YOUR_WECHAT_APP_ID");
    }
}
