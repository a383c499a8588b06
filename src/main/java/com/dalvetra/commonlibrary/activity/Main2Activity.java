package com.dalvetra.commonlibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.webview.MyWebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Main2Activity extends AppCompatActivity {
    private WebView mWebView;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main2);

        Intent intent = getIntent();
        String sUrl = intent.getStringExtra("url");
        String sId = intent.getStringExtra("uid");
        String sProv = intent.getStringExtra("provider");

        mWebView = findViewById(R.id.webView);

        WebSettings webSet = mWebView.getSettings();
        CUtils.DefaultWebSettings(mWebView, webSet);
        // Passing false clears only the in-memory cache and keeps disk cache files.
        mWebView.clearCache( false );
        mWebView.setWebChromeClient(new WebChromeClientClass());
        mWebView.setWebViewClient(new _MyWVClient(getApplicationContext()));

        String postData = "";

        try {
            // Encoding makes the values fit form data: uid "a b&c" becomes "a+b%26c", giving
            // "uid=a+b%26c&provider=...".
            String sIdE = URLEncoder.encode(sId, "UTF-8");
            String sProvE = URLEncoder.encode(sProv, "UTF-8");

            postData = "uid=" + sIdE + "&provider=" + sProvE;
            // URLEncoder output is plain ASCII, so getBytes with the platform charset gives the
            // same bytes as UTF-8, and postUrl sends them as the request body.
            mWebView.postUrl(sUrl, postData.getBytes());
        }
        catch (UnsupportedEncodingException uee ){
            CUtils.ShowToast("error");
        }
    }

    private class WebChromeClientClass extends WebChromeClient
    {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Drops any earlier popup before the new one is added to the main WebView.
            view.removeAllViews();

            WebView newWindowView = new WebView(view.getContext());
            WebSettings webSettings = newWindowView.getSettings();
            CUtils.DefaultWebSettings(newWindowView, webSettings);
            newWindowView.setWebChromeClient(this);
            newWindowView.setWebViewClient(new _MyWVClient(getApplicationContext()));
            newWindowView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mWebView.addView(newWindowView);
            // This replaces the client set above, so the popup keeps only this close handler, and
            // window.close() in the popup detaches it from the main WebView.
            newWindowView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    mWebView.removeView(window);
                }
            });
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWindowView);
            // Hands the new WebView back through the transport in resultMsg; returning true
            // reports that a window was created, which is what lets onCloseWindow fire later.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // The alert becomes a toast and is confirmed at once, so the script goes on without a
            // dialog.
            CUtils.ShowToast(message);
            result.confirm();
            return true;
        }
    }

    private class _MyWVClient extends MyWebViewClient
    {
        public _MyWVClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Every path returns true, so the WebView never loads a URL by itself; indexOf matches
            // the marker anywhere in the URL.
            if(!super.shouldOverrideUrlLoading(view, url)) {
                if (url.indexOf("solterio://SolterioInterlockCompleted") != -1) {
                    CUtils.ShowToast(getString(R.string.SUC_SOLTERIO_INTERLOCK));
                    BaseGlobalApplication.AppManager.shared().GetBaseMainActivity().AutoLogin();
                    finish();
                    return true;
                } else if (url.indexOf("solterio://popClose") != -1) {
                    onBackPressed();
                }
            }
            return true;
        }
    }
}
