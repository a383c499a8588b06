/*
 * WebView for ad pages that reports a navigation as a click only when it comes soon after the time
 * stored in clickTracker's state. The constructor enables JavaScript, cookies including
 * third-party ones, mixed-content compatibility and, from API 26, Safe Browsing, then installs the
 * chrome client, the page client and a touch listener. handleUrl reads and clears
 * state.lastClickTime and sends MSG_CLICK to the handler when the gap is under 500 ms. Visibility
 * callbacks call onPause whenever the view is not visible and onResume when it becomes visible
 * again after a pause.
 */
package com.tnkfactory.ad.pub;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class TrackingWebView extends WebView {
    /*
     * lifecycle
     */
    public boolean     paused;
    /**
     * Its state's lastClickTime is read and reset to 0 by handleUrl.
     */
    public final ClickTracker clickTracker;
    /**
     * Receives MSG_CLICK messages; while null, clicks are dropped silently.
     */
    public Handler     handler = null;

    public PageListener    pageListener = null;


    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }
    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    public TrackingWebView(Context context) {
        super(context);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setDefaultTextEncodingName("utf-8");

        // Compatibility mode lets an HTTPS page load some HTTP content.
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager cooki = CookieManager.getInstance();
        cooki.setAcceptCookie(true);
        cooki.setAcceptThirdPartyCookies(this, true);

        //
        // Safe Browsing
        //
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            getSettings().setSafeBrowsingEnabled(true);
        }
        setFocusableInTouchMode(false);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollContainer(false);

        setWebChromeClient(new AlertChromeClient());
        setWebViewClient(new PageWebViewClient(this));

        clickTracker = new ClickTracker(context);
        setOnTouchListener(new TouchListener(this));
    }

    /**
     * When true, handleUrl consumes every navigation without sending a click.
     */
    public boolean ignoreNavigation = false;

    /**
     * Parses the String tag as the page index; a null or non-numeric tag yields 0, and the cast
     * sits outside the try, so a non-String tag throws.
     */
    final int getPageIndex() {
        String tag = (String)getTag();
        if (tag == null) return 0;

        try {
            return Integer.parseInt(tag);
        } catch (Exception exception) {}

        return 0;
    }

    public boolean handleUrl(String url) {
        if (ignoreNavigation) return true;

        final ClickState state = clickTracker.state;
        // Touch at time t with navigation at t + 300 ms counts; at t + 800 ms it does not, and a
        // cleared time of 0 never counts.
        boolean enoughtClick = System.currentTimeMillis() - state.lastClickTime  < 500;
        // Cleared at once, so one touch validates at most one navigation and an immediate redirect
        // is not counted again.
        state.lastClickTime = 0;

        // Valid Click
        if (enoughtClick && handler != null) {
            final int pageIndex = getPageIndex();
            // The click message carries the page index in arg1 and the URL in obj.
            Message msg = handler.obtainMessage(AdHandler.MSG_CLICK, pageIndex, 0, url);

            handler.sendMessage(msg);
        }

        // Returns true in every path, counted or not.
        return true;
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        setLifeCycle(visibility);
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        setLifeCycle(visibility);
    }

    /**
     * Any visibility other than VISIBLE pauses, calling onPause again even if already paused;
     * onResume runs only after a pause, so repeated VISIBLE calls resume once.
     */
    public void setLifeCycle(int visibility) {
        if (visibility != View.VISIBLE) {
            paused = true;
            onPause();
        } else {
            if (paused) {
                paused = false;
                onResume();
            }
        }
    }
}
