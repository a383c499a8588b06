package com.dalvetra.libfirebase;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.lang.ref.WeakReference;

/**
 * Process-wide singleton; the completion callback reads the stored activity, or the application
 * context when Init has not run or the activity is collected.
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
                    // The activity is held weakly, so get() returns null once it is collected.
                    Activity act = mAct != null ? mAct.get() : null;
                    Context context = act != null ? act : BaseGlobalApplication.getGlobalApplicationContext();
                    CUtils.LOGD(context.getString(com.dalvetra.commonlibrary.R.string.msg_token_fmt, token));
                }
            });
    }
}
