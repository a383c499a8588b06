package com.dalvetra.libfirebase;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.lang.ref.WeakReference;

/**
 * Process-wide singleton; Init must run before InstanceToken, since the completion callback reads
 * the stored activity.
 */
public class CFirebase {
    private static final CFirebase instance = new CFirebase();
    private WeakReference<Activity> mAct = null;

    private CFirebase() {

    }

    public static CFirebase shared() {
        return instance;
    }

    public void Init(Activity act) {
        mAct = new WeakReference<>(act);
    }

    public void InstanceToken() {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        CUtils.LOGW("Fetching FCM registration token failed" + task.getException());
                        return;
                    }

                    String token = task.getResult();
                    // The activity is held weakly, so get() returns null once it is collected;
                    // nothing here checks for that before getString.
                    CUtils.LOGD(mAct.get().getString(com.dalvetra.commonlibrary.R.string.msg_token_fmt, token));
                }
            });
    }
}
