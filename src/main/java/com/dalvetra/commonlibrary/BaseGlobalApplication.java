/*
 * Keeps a process-wide static handle to the running Application, set in onCreate and cleared in
 * onTerminate, and copies the package name into Constants at startup. The nested AppManager
 * singleton holds the Activity and main activity that callers register. It uses the registered
 * Activity as the context for the single progress dialog it keeps.
 */
package com.dalvetra.commonlibrary;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.utils.CUtils;

public class BaseGlobalApplication extends Application {
  private static final String TAG = "[WebSolterio] " + BaseGlobalApplication.class.getSimpleName();
  private static BaseGlobalApplication instance;
  /**
   * Callers must run after onCreate has stored the instance; before that or after onTerminate,
   * this throws IllegalStateException instead of returning null.
   */
  public static BaseGlobalApplication getGlobalApplicationContext() {
    if (instance == null) {
      throw new IllegalStateException("This Application does not inherit com.kakao.GlobalApplication");
    } else {
      return instance;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance=this;
    CUtils.LOGD(TAG, "onCreate()");
    Constants.PACKAGE_NAME = getApplicationContext().getPackageName();
  }//onCreate

  @Override
  public void onTerminate() {
    CUtils.LOGD(TAG, "onTerminate()");
    super.onTerminate();
    instance=null;
  }//onTerminate

  public static class AppManager {

    private static final AppManager instance = new AppManager();
    private Activity mActivity;
    private com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity mBaseMainActivity;
    private ProgressDialog  mAsyncDialog = null;

    private AppManager() {
    }

    public static AppManager shared() {
      return instance;
    }

    public void SetActivity(Activity activity){
      this.mActivity=activity;
    }

    public Activity GetActivity() {
      return mActivity;
    }

    public com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity GetBaseMainActivity() {
      return mBaseMainActivity;
    }

    public void SetBaseMainActivity(com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity activity) {
      mBaseMainActivity=activity;
    }

    public void ShowProgressDialog(String msg) {
      // Any earlier dialog is dismissed first, so only one spinner is tracked at a time.
      // SetActivity must already have been called, because GetActivity supplies the dialog's
      // context.
      CloseProgressDialog();
      mAsyncDialog = new ProgressDialog(GetActivity());
      mAsyncDialog.setTitle("");
      mAsyncDialog.setMessage(msg);
      mAsyncDialog.setCancelable(true);
      mAsyncDialog.setIndeterminate(true);
      mAsyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      mAsyncDialog.show();
    }//ShowProgressDialog

    public void CloseProgressDialog(){
      if(mAsyncDialog!=null&&mAsyncDialog.isShowing()) {
        mAsyncDialog.dismiss();
      }
      // The reference is cleared even when the dialog was already hidden, so a repeated close call
      // does nothing.
      mAsyncDialog =null;
    }//CloseProgressDialog

  }//AppManager
}
