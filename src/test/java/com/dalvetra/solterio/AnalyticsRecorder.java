package com.dalvetra.solterio;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Notes each event the app hands to Firebase Analytics (the served firebase-analytics) and passes it on to the real
 * logEvent. The library's own pipeline reports an event only from its worker threads, if at all, under Robolectric.
 * A test class uses it with
 * {@code @Config(shadows = AnalyticsRecorder.class, instrumentedPackages = "com.google.firebase.analytics")}
 * and reads {@link #events()} as "name:content_type,item_id".
 */
@Implements(value = FirebaseAnalytics.class, isInAndroidSdk = false)
public class AnalyticsRecorder {
    /**
     * Static, so it fills across tests until clear(); BridgeTest clears it before each.
     */
    private static final List<String> EVENTS = new ArrayList<>();

    @RealObject
    private FirebaseAnalytics real;

    @Implementation
    public void logEvent(String name, Bundle params) {
        // A key missing from params is read as null and noted as "null".
        EVENTS.add(name + ":" + params.getString(FirebaseAnalytics.Param.CONTENT_TYPE) + ","
                + params.getString(FirebaseAnalytics.Param.ITEM_ID));
        // @Direct reaches the real method, not this shadow again.
        reflector(FirebaseAnalyticsReflector.class, real).logEvent(name, params);
    }

    public static List<String> events() {
        // A copy: later events do not change a list already returned.
        return new ArrayList<>(EVENTS);
    }

    public static void clear() {
        EVENTS.clear();
    }

    @ForType(FirebaseAnalytics.class)
    interface FirebaseAnalyticsReflector {
        @Direct
        void logEvent(String name, Bundle params);
    }
}
