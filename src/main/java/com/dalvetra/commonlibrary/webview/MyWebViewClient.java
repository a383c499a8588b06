/*
 * Intercepts URL loads in a WebView and sends app links out to other activities. A link with the
 * intent scheme is parsed into an Intent. It is launched if the target package has a launch
 * intent; otherwise a store details page for that package opens. A link with the market scheme is
 * opened directly. Every other URL returns false, so the WebView loads it itself.
 */
package com.dalvetra.commonlibrary.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvetra.commonlibrary.utils.CUtils;

public class MyWebViewClient extends WebViewClient {

    private static final String TAG = "[WebSolterio] " + MyWebViewClient.class.getSimpleName();

    /**
     * Used for the package lookup and to start activities. Each launch adds
     * FLAG_ACTIVITY_NEW_TASK, which is needed when this context is not an activity.
     */
    private Context mCtx;
    public MyWebViewClient(Context context) {
        mCtx = context;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        error.getErrorCode();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        CUtils.LOGD(TAG,"onPageStarted : "+url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("intent:")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and the selector limits the launch to the package, action
                // and data from the URL rather than any class named in it.
                intent.setComponent(null);
                intent.setSelector(null);
                // A package with no launch intent is treated as not installed. Any exception from
                // parsing or launching is printed, and the URL still counts as handled.
                if (mCtx.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mCtx.startActivity(intent);
                } else {
                    // App not installed, redirect to Play Store
                    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                    playStoreIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                    playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mCtx.startActivity(playStoreIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.startsWith("market:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mCtx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // Returning true stops the WebView from loading the market URL itself, even when no
            // activity could take it.
            return true;
        }
        return false;
    }
}
