package com.tnkfactory.ad.pub;

import android.os.Handler;
import android.os.Message;

public final class PagerUpdater {

    public final TrackingWebView pager;

    public PagerUpdater(TrackingWebView pager) {
        this.pager = pager;
    }

    /**
     * Sends MSG_RELOAD with the page index in arg1. Nothing is sent when the web view has no
     * handler.
     */
    public final void sendPageIndex() {
        final Handler handler = pager.handler;
        if (handler != null) {
            final Message obtainMessage = handler.obtainMessage(AdHandler.MSG_RELOAD, pager.getPageIndex(), 0);
            pager.handler.sendMessage(obtainMessage);
        }
    }
}
