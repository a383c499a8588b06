/*
 * Message handler for a NativeAdView. MSG_RELOAD pings the ad's impression URL on a TrackingThread
 * and then reloads the view using the ad's reload flag. MSG_CLICK passes the message's string
 * payload to the view's click handling.
 */
package com.tnkfactory.ad.pub;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class AdHandler extends Handler {

    static final int MSG_RELOAD = 1;
    static final int MSG_CLICK = 9;

    public final Context context;
    /**
     * The view is held weakly so queued messages do not keep it alive. Once it has been collected,
     * handleMessage drops every message.
     */
    public final WeakReference<NativeAdView> ownerRef;


    public AdHandler(final Context context, final NativeAdView nativeAdView) {
        this.ownerRef = new WeakReference<NativeAdView>(nativeAdView);
        this.context = context;
    }

    @Override
    public final void handleMessage(final Message msg) {
        final NativeAdView owner = ownerRef.get();
        if (owner == null) {
            return;
        }
        if (msg == null) {
            return;
        }

        switch (msg.what) {
            case MSG_RELOAD:
                if (owner.ad.impressionUrl != null) {
                    new TrackingThread(owner.ad.impressionUrl).start();
                }

                owner.load(context, owner.ad.reload);
                break;

            case MSG_CLICK:
                // msg.obj must be a String or null; any other type makes the cast throw.
                owner.handleClick(context, (String) msg.obj);
                break;

            default:
                break;
        }
    }
}
