/*
 * Holds one process-wide analytics helper that sets up Google Analytics and Firebase Analytics
 * from a context, then sends category/action events to whichever of the two the caller picks. Init
 * must run first: it stores the context, sets the GA dispatch period, builds the GA tracker
 * through GetTrackerGA and fetches the Firebase instance. The trackers sit in public static
 * fields, so every caller shares them, and a GA event is dropped quietly when no tracking id
 * applied.
 */
package com.dalvetra.librarytracker;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.utils.CUtils;

public class CTracker {
    /**
     * Selector values for SendEventGoogleAnalytics; any other value only writes a log line.
     */
    public static final int   GA      = 1;
	public static final int   FA      = 2;  // Firebase
    /**
     * Built lazily by GetTrackerGA and stays null when neither Constants.IsKorea nor
     * Constants.IsKoreaLite is true, which turns GA sends into no-ops.
     */
    public static Tracker mTrackerGA;
    public static GoogleAnalytics mGoogleAnalytics;
	public static FirebaseAnalytics mFirebaseAnalytics;

    private Context mCtx        = null;

    // Implement a singleton
	private static final CTracker instance = new CTracker();
    private CTracker() {}

    // Call-aside instance
    public static CTracker shared()
    {
        return instance;
    }
    public void Init(Context ctx)
    {
        mCtx = ctx;
        InitTracker();
    }
    private void InitTracker()
    {
        // -- Google Analytics --
        // Obtain the shared Tracker instance.
        mGoogleAnalytics = GoogleAnalytics.getInstance(mCtx);
        // Queued hits are dispatched every 1800 seconds (30 minutes) rather than at once.
        mGoogleAnalytics.setLocalDispatchPeriod(1800);
        mTrackerGA = GetTrackerGA();


        // -- Firebase --
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mCtx);
    }
    /**
     * Gets the Google Analytics {@link Tracker}, or null when no tracking id applies.
     * @return tracker
     */
    synchronized public Tracker GetTrackerGA()
    {
        // The tracker is built once; a null result is not cached, so each later call checks the
        // constants again.
        if(mTrackerGA == null)
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(mCtx);
            String id = "";
            if(Constants.IsKorea()) id = "UA-XXXXXXXX-1";
            else if(Constants.IsKoreaLite()) id = "UA-XXXXXXXX-2";
            if(id.equals("")) return null;

            mTrackerGA = analytics.newTracker(id);
            mTrackerGA.enableExceptionReporting(true);
            mTrackerGA.enableAdvertisingIdCollection(true);
            mTrackerGA.enableAutoActivityTracking(true);
        }
        return mTrackerGA;
    }
    synchronized public FirebaseAnalytics GetTrackerFA()
    {
        return mFirebaseAnalytics;
    }

    public void SendEventGoogleAnalytics(int type, String category, String action)
    {
        if(type == GA)
        {
            if(mTrackerGA == null) return;
            // GA
            // Send a tag event.
            mTrackerGA.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        }
        else if(type == FA)
        {
            // FA
            // Send a tag event.
            FirebaseAnalytics firebaseTracker = GetTrackerFA();
            // Firebase gets a SELECT_CONTENT event with the action as item id and the category as
            // content type, e.g. category "menu" and action "open" log item_id=open,
            // content_type=menu.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
            firebaseTracker.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
        else
        {
            CUtils.LOGD("You didn't select for tracker.");
        }

    }
}
