/*
 * Delivers results of background config and web-file work to the main activity. The callback is
 * chosen by the message's what code and by the "success" boolean in its data bundle. Codes 1 and 4
 * report the main and global config downloads. Codes 2 and 3 report a web zip update and a
 * first-install unpack, and after either success the versions are saved to preferences before
 * StartApp runs.
 */
package com.dalvetra.commonlibrary.app;

import android.os.Handler;
import android.os.Message;

import com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.lang.ref.WeakReference;

public class MyHandler extends Handler {
    private static final String TAG = "[WebSolterio] MyHandler";
    private final WeakReference<BaseMainActivity> mRef;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds it, so
     * messages are handled on that thread.
     */
    public MyHandler(BaseMainActivity mainActivity) {
        mRef = new WeakReference<BaseMainActivity>(mainActivity);
    }
    @Override
    public void handleMessage(Message msg) {
        // The reference is weak, so it is null once the activity is collected: no screen is left
        // to take the result.
        BaseMainActivity mainActivity = mRef.get();
        if (mainActivity == null) return;
        // A bundle without "success" reads as false and takes the failure path, and codes other
        // than 1 to 4 are ignored.
        if (msg.what == 2) {
            if (msg.getData().getBoolean("success")) {
                CUtils.LOGD(TAG, "ZIP 다운로드 및 압축해제 완료.");
                // These version numbers come from the server config now held in CCfg, so they are
                // saved only after the zip has been applied.
                CUtils.SetPrefInt("WEB_VERSION", CCfg.shared().getCfgWebVersion());
                CUtils.SetPrefInt("CFG_FILE_VERSION", CCfg.shared().getCfgFileVersion());
                CUtils.LOGD(TAG, "ZIP 업데이트 완료 - StartApp 재호출");
                mainActivity.StartApp();
            } else {
                CUtils.LOGE(TAG, "Error occured.");
                mainActivity.FailedStartApp();
            }
        } else if (msg.what == 1) {
            if (msg.getData().getBoolean("success")) {
                CUtils.LOGD(TAG, "CFG 다운로드 완료.");
                mainActivity.PrepareApp();
            } else {
                CUtils.LOGE(TAG, "config download error");
                mainActivity.FailedPrepareApp();
            }
        } else if (msg.what == 3) {
            if (msg.getData().getBoolean("success")) {
                CUtils.LOGD(TAG, "최초설치 ZIP 압축해제 완료.");
                // The bundle's web version, so StartApp still fetches a newer web zip from the server.
                CUtils.SetPrefInt("WEB_VERSION", Constants.GetWebVersion());
                CUtils.SetPrefInt("CFG_FILE_VERSION", CCfg.shared().getCfgFileVersion());
                CUtils.LOGD(TAG, "최초 설치 완료 - StartApp 호출 (개별 파일 업데이트 체크 예정)");
                mainActivity.StartApp(); // 최초설치라도 StartApp 통해서 개별 파일 업데이트 체크
            } else {
                CUtils.LOGE(TAG, "Error occured.");
                mainActivity.FailedStartApp();
            }
        } else if (msg.what == 4) {
            if (msg.getData().getBoolean("success")) {
                CUtils.LOGD(TAG, "CFG 글로벌 다운로드 완료.");
                mainActivity.RecvGlobalCfg();
            } else {
                CUtils.LOGE(TAG, "config global download error");
                mainActivity.FailedRecvGlobalCFG();
            }
        }
    }
}
