/*
 * Popup ad view. attachTo places it in an AdContainer, inside a centered wrapper of fixed size in
 * edge-to-edge mode, then starts display and may schedule an auto-close task. When the view is
 * attached, it is padded by the system window insets. The back key closes it with the ad's
 * back-close type. close either pauses a playing video and asks for confirmation, or runs the
 * teardown: it clears animations, cancels the auto-close task, dismisses the container (animated
 * or at once) with the close callback, and pings the close and dismiss URLs.
 */
package com.tnkfactory.ad.pub;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.tnkfactory.ad.AdListener;

import java.util.ArrayList;
import java.util.Set;

/**
 * 광고 표시용 레이아웃 그룹.
 *
 */
public final class AdPopupView extends BaseAdView {

    public static final int DEFAULT_VALUE = 0;
    /**
     * Pending auto-close task created by attachTo. It is kept so that close can cancel it before
     * it fires on a view that is already closed.
     */
    public HideTimeoutTask closeTask = null;
    /**
     * Set on back key down so that onKeyUp acts only after a complete press. An up event without a
     * matching down is not consumed.
     */
    public boolean backPressed = false;
    /**
     * Copied from the ad's back-close type. A negative value turns off closing by back key, but
     * the key events are still consumed.
     */
    public final int closeMode;

    public AdPopupView(Context context, int width, int height, AdData ad) {
        super(context, width, height, ad, true);
        this.closeMode = ad.backCloseType;
    }

    @Override
    public final void setupLayoutListener() {
        addOnLayoutChangeListener(new PopupLayoutListener(this));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Insets can only be read once the window has dispatched them. If they are not available
        // yet, padding is left to an attach-state listener.
        if (getRootWindowInsets() != null) {
            applyWindowInsets(AdPopupView.this);

        } else {
            addOnAttachStateChangeListener(new InsetsAttachListener());
        }
    }


    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {
            backPressed = true;
            return true;
        }

        return false;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_UP && backPressed) {

            backPressed = false;
            if (closeMode >= 0) {
                close(closeMode, true);
            }
            return true;
        }

        return false;
    }

    /**
     * Replaces all four paddings with the system window insets. For example, a 72 px status bar
     * and a 126 px navigation bar give top 72 and bottom 126. A null view or missing insets leave
     * the padding unchanged.
     */
    public static void applyWindowInsets(View view) {
        if (view == null) {
            return;
        }

        final WindowInsets insets = view.getRootWindowInsets();
        if (insets == null) {
            return;
        }

        final int newTop = insets.getSystemWindowInsetTop();
        final int newBottom = insets.getSystemWindowInsetBottom();

        view.setPadding(insets.getSystemWindowInsetLeft(),
                newTop, insets.getSystemWindowInsetRight(), newBottom);
    }


    public final void attachTo(AdContainer container) {
        // In edge-to-edge mode the view goes into a centered FrameLayout sized from the
        // container's two-element array (width, height), instead of filling the container
        // directly.
        if (container.edgeToEdge) {
            int[] size = container.getViewSizeSdk35();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size[0], size[1]);
            params.gravity = Gravity.CENTER;
            FrameLayout adViewWrapper = new FrameLayout(container.getContext());
            adViewWrapper.setLayoutParams(params);
            container.addView(adViewWrapper);
            adViewWrapper.addView(this);

        } else {
            container.addView(this);
        }

        // Display starts only after the view is in the hierarchy.
        startDisplay();

        // autoCloseDelay is in seconds, so 5 schedules the close task 5000 ms later. Zero or a
        // negative value means no auto close.
        if (adData.autoCloseDelay > 0) {
            closeTask = new HideTimeoutTask(this);
            handler.postDelayed(closeTask, adData.autoCloseDelay * 1000L);
        }
    }

    @Override
    public final void close(final int closeMode, final boolean animate) {
        // 레이어 제거
        if (videoMode) {
            // If a video view is registered, closing pauses it with auto resume off and shows a
            // confirmation dialog, then returns. On that call nothing below runs: no timer cancel,
            // callback or pings.
            final View video = viewRegistry.findView(StringCodec.decode("c77c179fed549e"));
            final VideoAdView videoAd = video instanceof VideoAdView ? (VideoAdView) video : null;

            if (videoAd != null) {
                videoAd.autoResume = false;
                videoAd.pause();

                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(Html.fromHtml(LocalizedStrings.getInstance().closeConfirmTitle));
                builder.setMessage(LocalizedStrings.getInstance().closeConfirmMessage);
                builder.setNegativeButton(Html.fromHtml(LocalizedStrings.getInstance().closeConfirmNegative), new NegativeClickListener(this, closeMode, animate));
                builder.setPositiveButton(Html.fromHtml(LocalizedStrings.getInstance().closeConfirmPositive), new PositiveClickListener(videoAd));
                // Not cancelable, so the dialog can only be left through one of its two buttons.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();

                return;
            }
        }

        final ViewRegistry registry = viewRegistry;
        // Stops any running animation on each registered view before the close sequence.
        for (String key : (Set<String>) registry.tags.keySet()) {
            final View child = registry.findView(key);
            if (child != null) {
                final String tag = (String) registry.tags.get(key);
                child.clearAnimation();
            }
        }

        visible = false;

        // Cancels a pending auto-close so it cannot close the view a second time.
        if (closeTask != null) {
            handler.removeCallbacks(closeTask);
            closeTask = null;
        }

        final ViewParent parent = getParent();
        final View parentView = findContainer(parent);
        // Outside an AdContainer the method stops here, without calling the callback or pinging
        // the tracking URLs.
        if (parentView == null) return;

        parentView.setBackgroundColor(Color.TRANSPARENT);

        // 애니메이션 시작
        if (animate && closeAnimation != null && closeMode != AdListener.CLOSE_EXIT) {

            // CLOSE_EXIT never animates. On the animated path, player views are hidden before
            // AnimatedCloseTask is posted to this view's queue. The other path dismisses the
            // container and notifies the callback at once.
            final ArrayList<View> views = (ArrayList<View>) LayoutUtils.findViewsByType(this, PlayerView.class);
            for (View videoView : views) {
                videoView.setVisibility(View.GONE);
            }

            post(new AnimatedCloseTask(this, closeMode));
        } else {
            AdContainer container = findContainer(getParent());
            if (container != null) {
                container.dismiss();
            }

            if (callback != null) callback.onClose(closeMode);
        }

        // 닫기 핑
        // The close and dismiss URL lists are both pinged on every close that reaches this point,
        // whether or not it was animated.
        if (adData != null && adData.tracking != null && !adData.tracking.closeUrls.isEmpty()) {
            UrlPinger.getInstance().pingAll(this.adData.tracking.closeUrls);
        }

        if (this.adData != null && this.adData.tracking != null && !this.adData.tracking.dismissUrls.isEmpty()) {
            UrlPinger.getInstance().pingAll(this.adData.tracking.dismissUrls);
        }
    }

    /**
     * Walks up the parent chain recursively and returns the first AdContainer, or null when the
     * root is reached without finding one.
     */
    public static AdContainer findContainer(final ViewParent viewParent) {
        if (viewParent == null) {
            return null;
        }

        AdContainer container = null;
        if (viewParent instanceof AdContainer) {
            container = (AdContainer) viewParent;
        } else if (viewParent != null) {
            container = findContainer(viewParent.getParent());
        }

        return container;
    }
}
