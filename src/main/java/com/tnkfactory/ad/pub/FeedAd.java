/*
 * Feed ad slot bound to a FeedAdView. Its content keeps a 3.2:1 width-to-height ratio: the
 * constructor starts from the full screen width, and measure fits the ratio inside the space the
 * parent offers. load checks the slot, marks it loading and passes the request to
 * InterstitialLoader, with FeedLoadCallback completing it.
 */
package com.tnkfactory.ad.pub;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.tnkfactory.ad.AdError;
import com.tnkfactory.ad.AdItem;
import com.tnkfactory.ad.FeedAdView;

public final class FeedAd extends AdSlot {

    public final FeedAdView feedView;
    public float width;
    public float height;
    public final int screenWidth;
    public final int screenHeight;
    public final int iconSize;

    public FeedAd(final AdItem adItem, final String placementId) {
        super(placementId);
        // The item must be a FeedAdView, or the cast throws.
        this.feedView = (FeedAdView) adItem;
        final ScreenInfo screen = LayoutUtils.getScreenInfo(this.feedView.getContext());
        this.screenWidth = screen.width;
        this.screenHeight = screen.height;
        this.width = this.screenWidth;
        // For example, a 1080 px wide screen gives a starting height of 337.5.
        this.height = this.width / 3.2f;
        // The icon is 90 dp converted to pixels.
        this.iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90.0f, this.feedView.getResources().getDisplayMetrics());
    }

    @Override
    public final void load(final Context context, final boolean reload) {
        if (!this.hasPlacementId()) {
            this.notifyError(feedView, AdError.FAIL_NO_PLACEMENT_ID);
            return;
        }

        // Because state becomes 1 below, any further call fails here until state returns to 0.
        if (this.state != 0) {
            this.notifyError(feedView, AdError.FAIL_DUP_LOAD);
            return;
        }

        this.state = 1;
        new InterstitialLoader(context).request(placementId, 5, reload, new FeedLoadCallback(this));
    }

    @Override
    public final int[] measure(final int widthSpec, final int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        if (widthMode == View.MeasureSpec.AT_MOST) {
            this.width = widthSize;
        } else if (widthMode == View.MeasureSpec.UNSPECIFIED) {
            this.width = this.screenWidth;
        } else {
            this.width = widthSize;
        }
        final int measuredWidth = (int) this.width;
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        if (heightMode == View.MeasureSpec.AT_MOST) {
            this.height = heightSize;
        } else if (heightMode == View.MeasureSpec.UNSPECIFIED) {
            this.height = this.screenHeight;
        } else {
            this.height = heightSize;
        }
        final int measuredHeight = (int) this.height;
        // Fits the ratio inside the measured box. With width AT_MOST 1080 and height AT_MOST 1000,
        // the ratio 1.08 is under 3.2, so height becomes 337.5 and {1080, 337} is returned. With
        // height EXACTLY 200, the ratio 5.4 exceeds 3.2, so width shrinks to 640; the full {1080,
        // 200} box is returned while the fields hold 640 by 200.
        if (this.width / this.height > 3.2f) {
            this.width = this.height * 3.2f;
        } else {
            this.height = this.width / 3.2f;
            if (heightMode != View.MeasureSpec.EXACTLY) {
                return new int[] { (int) this.width, (int) this.height };
            }
        }
        return new int[] { measuredWidth, measuredHeight };
    }
}
