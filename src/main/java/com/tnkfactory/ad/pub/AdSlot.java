/*
 * Shared base for ad slots tied to a placement. It holds the listener, placement id, loaded AdData
 * and a load state that subclasses move from 0 (idle) to 1 (loading) to 2 (loaded); isLoaded tests
 * for 2. Subclasses implement load and override the view and lifecycle hooks, which do nothing
 * here. canLoad throttles loads per placement using shared preferences, notifyError routes
 * failures to the listener, and reset returns the slot to idle so that a new load is accepted.
 */
package com.tnkfactory.ad.pub;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tnkfactory.ad.AdError;
import com.tnkfactory.ad.AdItem;
import com.tnkfactory.ad.AdListener;
import com.tnkfactory.ad.NativeViewBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 공개 API (추상 클래스)
 *
 * 보상형, 전면 광고 공통 기능 분리
 *
 */
public abstract class AdSlot {

    public AdListener listener;
    public final HashMap mExtras;
    public final String placementId;
    public int state;
    public AdData ad;

    public AdSlot(final String placementId) {
        listener = null;
        mExtras = new HashMap();
        state = 0;
        ad = null;
        this.placementId = placementId;
    }

    public final boolean hasPlacementId() {
        return placementId != null && placementId.length() > 0;
    }

    public abstract void load(final Context context, final boolean reload);

    // 로드된 광고가 유효 시간을 넘긴 경우에만 false
    public final boolean isAvailable() {
        // A slot that is not loaded always counts as available. For a loaded ad with ttlSeconds
        // 3600 and loadedAt 3601 s ago, the result is false.
        return !this.isLoaded() || this.ad == null || System.currentTimeMillis() - this.ad.loadedAt < this.ad.ttlSeconds * 1000L;
    }

    public final boolean isLoaded() {
        return this.state == 2;
    }

    public void prepare(final Context context) {
    }

    public void show(final Context context) {
    }

    public void bindNativeView(final ViewGroup viewGroup, final NativeViewBinder nativeViewBinder) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onClose() {
    }

    public void onDestroy() {
    }

    /**
     * Builds the key as campaignId, underscore, adId; returns null when no ad is held.
     */
    public final String getAdKey() {
        if (this.ad != null) {
            return this.ad.campaignId + "_" + this.ad.adId;
        }
        return null;
    }

    public View createView(final Context context) {
        return null;
    }

    public void onViewReady(final View view) {
    }

    public void onContainerReady(final ViewGroup viewGroup) {
    }

    /**
     * The default reports -1 for both sizes; FeedAd overrides it.
     */
    public int[] measure(final int widthSpec, final int heightSpec) {
        return new int[] { -1, -1 };
    }

    // 간격이 음수이면 하루에 한 번, 아니면 마지막 로드 후 간격(초)이 지나야 로드 가능
    public final boolean canLoad(final Context context) {
        final PrefsStore prefs = PrefsStore.getInstance(context);
        // When nothing is stored for this placement, the last load time defaults to 0 and the
        // interval to 10 seconds, so the first load is allowed.
        final long lastLoadTime = prefs.appContext.getSharedPreferences("__tnk_pub__", Context.MODE_PRIVATE).getLong("__tnk_0004_" + placementId, 0L);
        final long loadInterval = prefs.appContext.getSharedPreferences("__tnk_pub__", Context.MODE_PRIVATE).getLong("__tnk_0006_" + placementId, 10L);
        // Daily mode compares yyyyMMdd strings in the default time zone, so a load at 23:59
        // permits another at 00:00. In interval mode, 10 s allows a load once more than 10,000 ms
        // have passed.
        return loadInterval < 0L && !new SimpleDateFormat("yyyyMMdd").format(new Date()).equals(new SimpleDateFormat("yyyyMMdd").format(new Date(lastLoadTime))) || loadInterval >= 0L && System.currentTimeMillis() - lastLoadTime > loadInterval * 1000L;
    }

    public final void notifyError(final AdItem item, final AdError error) {
        if (this.listener != null) {
            this.listener.onError(item, error);
        }
    }

    /**
     * Clears the ad's cache before dropping it. State 0 lets subclasses accept the next load.
     */
    public final void reset() {
        this.state = 0;
        if (this.ad != null) {
            this.ad.cache.clear();
            this.ad = null;
        }
    }
}
