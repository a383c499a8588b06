/*
 * Wraps the platform AlertDialog.Builder to show a titled message with up to two buttons whose
 * clicks go to an IAlertDialogResponse. The public fields are read only when Show or
 * showNotCancelable builds a new dialog, so changing them affects the next call only.
 */
package com.dalvetra.commonlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.R;

/**
 * Simple Alert Dialog
 */
public class MyAlertDialog {
    public Activity mAct;
    public String mTitle;
    public String mMsg;
    public IAlertDialogResponse mCallback;

    /**
     * Constructor
     */
    public MyAlertDialog(Activity act, String title, String msg, IAlertDialogResponse callback) {
        mAct = act;
        mTitle = title;
        mMsg = msg;
        mCallback = callback;
    }

    /**
     * Show Alert
     *
     * @param count 버튼 개수
     */
    public void Show(int count) {
        // Button labels come from the application context returned by BaseGlobalApplication, while
        // the dialog itself is built on mAct.
        Context context = BaseGlobalApplication.getGlobalApplicationContext();

        AlertDialog.Builder alert = new AlertDialog.Builder(mAct);
        alert.setTitle(mTitle);
        alert.setMessage(mMsg);

        // count selects the buttons: 0 gives none, 1 gives the positive button, and 2 or more adds
        // the negative one; the builder dismisses the dialog after the clicked button's listener
        // runs.
        if (count >= 1) {
            // set Positive Button
            alert.setPositiveButton(context.getString(R.string.BTN_YES),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mCallback != null) {
                                mCallback.OnOk();
                            }
                        }
                    });
        }

        // set Negative Button
        if (count >= 2) {
            alert.setNegativeButton(context.getString(R.string.BTN_NO),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mCallback != null) {
                                mCallback.OnCancel();
                            }
                        }
                    });
        }

        // This dialog stays cancelable, so the back key closes it without calling OnOk or
        // OnCancel.
        alert.show();
    }

    /**
     * Same as Show(1) except that the dialog cannot be cancelled, so the positive button is the
     * only way the user can close it.
     */
    public void showNotCancelable() {
        Context context = BaseGlobalApplication.getGlobalApplicationContext();

        AlertDialog.Builder alert = new AlertDialog.Builder(mAct);
        alert.setTitle(mTitle);
        alert.setMessage(mMsg);
        alert.setCancelable(false);

        // set Positive Button
        alert.setPositiveButton(context.getString(R.string.BTN_YES),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.OnOk();
                        }
                    }
                });

        alert.show();
    }
}
