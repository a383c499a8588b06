package com.dalvetra.solterio;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebView's every loadUrl, in order: the pages it loads and the messages to the page (the shadow keeps only the
 * last one, and one turn of the main looper may load several). Use with @Config(shadows = LoadLog.class).
 */
@Implements(WebView.class)
public class LoadLog extends ShadowWebView {
    /**
     * One list per shadow, which means one per WebView.
     */
    private final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        // super keeps ShadowWebView's own record of the last URL, which other helpers read.
        super.loadUrl(url);
    }

    /** What the WebView loaded so far. */
    public static List<String> of(WebView webView) {
        LoadLog log = Shadow.extract(webView);
        // The live list is returned, so later loads show up in it.
        return log.loaded;
    }

    /** The page the start flow loaded (the start URL, file:), or null. */
    public static String page(WebView webView) {
        for (String url : of(webView)) {
            // The first file: URL wins. Messages to the page are javascript: URLs and never match.
            if (url.startsWith("file:")) {
                return url;
            }
        }
        return null;
    }
}
