// Stand-in for the ADX ads SDK's ADXSdk (com.adxcorp), which Maven Central does not serve.
// Ad services are not rebuilt: initialize checks the configuration (an app id is needed), marks the
// SDK ready and reports on the main looper. No consent popup is shown: the state reported is
// "not required" (known consent) or "unknown" when the SDK could not start. Ads load only after a
// successful initialize.
package com.adxcorp.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adxcorp.gdpr.ADXGDPR;
import com.adxcorp.util.ADXLogUtil;

public class ADXSdk {
    /** Error codes given to the ad listeners' onAdError. */
    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_INVALID_AD_UNIT = 2;

    public interface OnInitializedListener {
        void onCompleted(boolean success, ADXGDPR.ADXConsentState consentState);
    }

    private static final ADXSdk instance = new ADXSdk();
    private volatile boolean initialized = false;

    public static ADXSdk getInstance() {
        return instance;
    }

    public void initialize(Activity activity, ADXConfiguration configuration, final OnInitializedListener listener) {
        final boolean ok = activity != null && configuration != null
                && configuration.getAppId() != null && !configuration.getAppId().isEmpty();
        initialized = ok;
        ADXLogUtil.d("ADXSdk", "initialize appId=" + (configuration != null ? configuration.getAppId() : null) + " ok=" + ok);
        final ADXGDPR.ADXConsentState state = ok ? ADXGDPR.ADXConsentState.ADXConsentStateNotRequired
                : ADXGDPR.ADXConsentState.ADXConsentStateUnknown;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onCompleted(ok, state);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }
}
