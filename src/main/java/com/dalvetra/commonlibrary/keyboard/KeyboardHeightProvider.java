/*
 * Measures the soft keyboard height with an invisible popup window that spans the activity's
 * height and resizes when the keyboard opens. The constructor inflates the popup, sets resize mode
 * and registers a global layout listener. start() shows it over the content view once that view
 * has a window token, and each later layout pass compares the display height with the bottom of
 * the popup's visible frame and hands the difference to the observer. close() drops the observer
 * and dismisses the popup, so no further reports arrive.
 */
package com.dalvetra.commonlibrary.keyboard;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dalvetra.commonlibrary.R;

public class KeyboardHeightProvider extends PopupWindow {

    private Activity activity;

    private View parentView;

    private View popupView;

    /**
     * Last non-zero keyboard height seen in each orientation; written on every non-zero pass and
     * never read back except to notify.
     */
    private int keyboardPortraitHeight;
    private int keyboardLandscapeHeight;

    private KeyboardHeightObserver observer;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);

        this.activity = activity;

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflator.inflate(R.layout.popupwindow, null, false);
        setContentView(popupView);

        // ADJUST_RESIZE makes the popup shrink when the keyboard appears, which is what lets its
        // visible frame reveal the keyboard's height.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // INPUT_METHOD_NEEDED keeps the popup in step with the input method, so its layout follows
        // the keyboard.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        this.parentView = activity.findViewById(android.R.id.content);

        // Zero width keeps the popup from showing over the content, while full height lets its
        // frame track the keyboard edge.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (popupView != null) {
                    handleOnGlobalLayout();
                }
            }
        });
    }

    public void start() {

        // showAtLocation needs a window token, so calling start before the content view is
        // attached does nothing and must be repeated later; the isShowing check stops a second
        // show.
        if (!isShowing() && parentView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        // The observer is cleared before dismissing, so any layout pass during dismissal notifies
        // nobody.
        this.observer = null;
        dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    /**
     * Popup window itself is as big as the window of the Activity.
     * The keyboard can then be calculated by extracting the popup view bottom
     * from the activity window height.
     */
    private void handleOnGlobalLayout() {

        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);

        int orientation = getScreenOrientation();
        // Example: a 2400 pixel display with a visible frame ending at 1500 gives 900; a frame
        // ending at 2400 gives 0, reported as keyboard hidden.
        int keyboardHeight = screenSize.y - rect.bottom;
        int height = screenSize.y;

        // A zero height is passed on as is and leaves both stored orientation heights unchanged.
        if (keyboardHeight == 0) {
            notifyKeyboardHeightChanged(height, 0, orientation);
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                keyboardPortraitHeight = keyboardHeight;
                notifyKeyboardHeightChanged(height, keyboardPortraitHeight, orientation);
            } else {
                keyboardLandscapeHeight = keyboardHeight;
                notifyKeyboardHeightChanged(height, keyboardLandscapeHeight, orientation);
            }
        }
    }

    private int getScreenOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void notifyKeyboardHeightChanged(int height, int keyboardHeight, int orientation) {
        if (observer != null) {
            observer.onKeyboardHeightChanged(height, keyboardHeight, orientation);
        }
    }

}
