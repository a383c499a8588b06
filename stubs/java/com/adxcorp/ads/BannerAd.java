// Stand-in for the ADX ads SDK's BannerAd view (com.adxcorp), which Maven Central does not serve.
// A FrameLayout usable as the root of a layout (banner_bet_layout / banner_lite_layout). loadAd,
// once the SDK is initialized, fills it with a plain 50dp "AD" banner and reports onAdLoaded on the
// main looper; before that it reports onAdError.
package com.adxcorp.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adxcorp.util.ADXLogUtil;

public class BannerAd extends FrameLayout {

    public interface BannerListener {
        void onAdLoaded();

        void onAdError(int errorCode);

        void onAdClicked();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private BannerListener listener;
    private boolean destroyed = false;

    public BannerAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        if (!ADXSdk.getInstance().isInitialized()) {
            main.post(() -> {
                if (!destroyed && listener != null) listener.onAdError(ADXSdk.ERROR_NOT_INITIALIZED);
            });
            return;
        }
        removeAllViews();
        TextView ad = new TextView(getContext());
        ad.setText("AD");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.DKGRAY);
        ad.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked();
        });
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        ADXLogUtil.d("ADX", "BannerAd loaded");
        main.post(() -> {
            if (!destroyed && listener != null) listener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        removeAllViews();
        listener = null;
    }
}
