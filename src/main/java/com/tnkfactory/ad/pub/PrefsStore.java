/*
 * Persists a count, a token, a level and timestamps in the private SharedPreferences file
 * "__tnk_pub__". Each save opens a fresh editor and commits with apply, which updates memory at
 * once and writes to disk asynchronously. saveCount, saveToken and saveLevel also copy the value
 * into AdConfig.instance when one exists, keeping the in-memory config in step, while
 * saveTokenOnly, saveTimestampFor and saveLastTime touch only the stored file. One lazily created
 * instance is held in a static field.
 */
package com.tnkfactory.ad.pub;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {
    public final Context appContext;

    public PrefsStore(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // Activity.
        this.appContext = context.getApplicationContext();
    }

    public static PrefsStore instance;

    /**
     * The context of the first call creates the instance; contexts passed later are ignored.
     */
    public static PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public final void saveCount(int count) {
        SharedPreferences.Editor editor = this.appContext.getSharedPreferences("__tnk_pub__", Context.MODE_PRIVATE).edit();
        editor.putInt("__tnk_0002_", count);
        editor.apply();
        AdConfig adConfig = AdConfig.instance;
        if (adConfig != null) {
            adConfig.count = count;
        }
    }

    public final void saveToken(String token) {
        SharedPreferences.Editor editor = this.appContext.getSharedPreferences("__tnk_pub__", Context.MODE_PRIVATE).edit();
        // saveToken and saveTokenOnly write the same key; only saveToken also updates AdConfig.
        editor.putString("__tnk_202301_", token);
        editor.apply();
        AdConfig adConfig = AdConfig.instance;
        if (adConfig != null) {
            adConfig.token = token;
        }
    }

    public final void saveLevel(int level) {
        SharedPreferences.Editor editor = this.appContext.getSharedPreferences("__tnk_pub__", Context.MODE_PRIVATE).edit();
        editor.putInt("__tnk_0001_", level);
        editor.apply();
        AdConfig adConfig = AdConfig.instance;
        if (adConfig != null) {
            adConfig.level = level;
        }
    }

    public final void saveTimestampFor(String key) {
        SharedPreferences.Editor editor = this.appContext.getSharedPreferences("__tnk_pub__", Context.MODE_PRIVATE).edit();
        // One timestamp per caller key, stored under the prefix plus that key, e.g. "ad" becomes
        // "__tnk_0004_ad", holding wall-clock milliseconds.
        editor.putLong("__tnk_0004_" + key, System.currentTimeMillis());
        editor.apply();
    }

    public final void saveLastTime() {
        SharedPreferences.Editor editor = this.appContext.getSharedPreferences("__tnk_pub__", Context.MODE_PRIVATE).edit();
        editor.putLong("__tnk_0007_", System.currentTimeMillis());
        editor.apply();
    }

    public final void saveTokenOnly(String token) {
        SharedPreferences.Editor editor = this.appContext.getSharedPreferences("__tnk_pub__", Context.MODE_PRIVATE).edit();
        editor.putString("__tnk_202301_", token);
        editor.apply();
    }
}
