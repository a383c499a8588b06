package androidx.tracing;

import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.util.AttributeSet;
import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Helper class for creating synthetic wrapper classes
 * for ApiModel outlining.
 *
 */
public final class ApiModelOutlines  {

    /**
     * Forwards every argument unchanged to ViewPager2.saveAttributeDataForStyleable, so the
     * TypedArray must still be unrecycled when this is called.
     */
    public static void saveStyleableAttributes(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attrs, TypedArray a, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attrs, a, defStyleAttr, defStyleRes);
    }

    /**
     * Empty bodies: calling these has no effect beyond the call itself.
     */
    public static void noOpTwo() {
    }

    public static void noOp() {
    }

    /**
     * Each factory only calls the platform constructor, so a caller on a level lacking that class
     * fails here rather than at its own call site.
     */
    public static JobInfo.TriggerContentUri createTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static TracingConfig.Builder createTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static KeyGenParameterSpec.Builder createKeyGenParameterSpecBuilder(String keyStoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keyStoreAlias, purposes);
    }

    public static WebMessage createWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }
}
