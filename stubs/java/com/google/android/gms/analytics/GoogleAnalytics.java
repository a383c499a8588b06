// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms:play-services-analytics),
// whose implementation classes Maven Central does not serve. Analytics is a service that is not
// rebuilt: trackers queue their hits here, and every local dispatch period the queue is "dispatched"
// to the log (nothing leaves the machine).
package com.google.android.gms.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final List<Map<String, String>> pending = new ArrayList<>();
    private int dispatchPeriodSeconds = 1800;
    private long lastDispatch = SystemClock.elapsedRealtime();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        this.dispatchPeriodSeconds = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    synchronized void enqueue(Map<String, String> hit) {
        pending.add(hit);
        long now = SystemClock.elapsedRealtime();
        // A period of 0 or less logs every hit at once here; Google Analytics instead turns
        // automatic dispatch off.
        if (dispatchPeriodSeconds <= 0 || now - lastDispatch >= dispatchPeriodSeconds * 1000L) {
            for (Map<String, String> h : pending) {
                Log.i("GoogleAnalytics", "dispatch " + h);
            }
            pending.clear();
            lastDispatch = now;
        }
    }
}
