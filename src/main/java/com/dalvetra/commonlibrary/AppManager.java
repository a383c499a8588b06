/*
 * Keeps one process-wide instance that remembers the current Activity and the main activity, and
 * owns at most one progress dialog built on the remembered Activity.
 */
package com.dalvetra.commonlibrary;

import android.app.Activity;
import android.app.ProgressDialog;

public class AppManager {
    /**
     * Created eagerly when the class loads, and the private constructor leaves shared() as the
     * only way to reach it.
     */
    private static final AppManager instance = new AppManager();
    private Activity mActivity;
    private BaseMainActivity mBaseMainActivity;

    private ProgressDialog mAsyncDialog = null;

    private AppManager() {

    }

    public static AppManager shared() {
        return instance;
    }

    public void SetActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity GetActivity() {
        return mActivity;
    }

    public BaseMainActivity GetBaseMainActivity() {
        return mBaseMainActivity;
    }

    public void SetBaseMainActivity(BaseMainActivity activity) {
        mBaseMainActivity = activity;
    }

    public void ShowProgressDialog(String message) {
        // Any previous dialog is dismissed first so that only one stays open; the new one is built
        // on whatever SetActivity last stored.
        CloseProgressDialog();

        mAsyncDialog = new ProgressDialog(GetActivity());
        mAsyncDialog.setTitle("");
        mAsyncDialog.setMessage(message);
        // The user can cancel it, yet the field keeps the dialog until CloseProgressDialog, which
        // skips dismiss once it is no longer showing.
        mAsyncDialog.setCancelable(true);
        mAsyncDialog.setIndeterminate(true);
        mAsyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mAsyncDialog.show();
    }

    public void CloseProgressDialog() {
        if (mAsyncDialog != null && mAsyncDialog.isShowing()) {
            mAsyncDialog.dismiss();
        }

        mAsyncDialog = null;
    }
}
