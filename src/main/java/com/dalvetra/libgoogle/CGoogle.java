/*
 * Asks Google Play services to install, update or enable itself on the activity given to Init,
 * logging success and, on failure, logging the stack trace and showing a toast. Init must run
 * before CheckGooglePlayServices, which reads mAct without a null check.
 */
package com.dalvetra.libgoogle;

import android.app.Activity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.lang.ref.WeakReference;

public class CGoogle {
    private static final String TAG = "[WebSolterio] CGoogle";
    private static final CGoogle instance = new CGoogle();
    /**
     * Held weakly so the process-wide singleton does not keep the activity alive.
     */
    private WeakReference<Activity> mAct;

    private CGoogle() {
    }

    public static CGoogle shared() {
        return instance;
    }

    public void Init(Activity act) {
        mAct = new WeakReference<>(act);
    }

    public void CheckGooglePlayServices() {
        GoogleApiAvailability gap = GoogleApiAvailability.getInstance();
        // The failure listener is bound to the activity, so the Tasks API drops it once that
        // activity stops; the success listener is not bound.
        gap.makeGooglePlayServicesAvailable(mAct.get())
            .addOnSuccessListener(
                new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        CUtils.LOGD(TAG, "makeGooglePlayServicesAvailable().onSuccess()");
                    }
                })
            .addOnFailureListener(
                mAct.get(),
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        CUtils.LOGE(TAG, "makeGooglePlayServicesAvailable().onFailure()");
                        e.printStackTrace();
                        CUtils.ShowToast("Google Play services upgrade required");
                    }
                });
    }
}
