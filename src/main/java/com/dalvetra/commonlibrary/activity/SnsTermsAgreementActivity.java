package com.dalvetra.commonlibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.ui.EdgeToEdgeHelper;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.webview.MyWebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 신규 SNS 회원 약관동의 WebView Activity
 *
 * 사용중인 POST 파라미터:
 *  - uid: SNS에서 받은 사용자 고유 식별자
 *  - provider: SNS 제공자
 *
 * 처리하는 solterio:// URL:
 *  - SolterioInterlockCompleted: 연동 완료 후 자동 로그인
 *  - popClose: 팝업창 닫기
 */
public class SnsTermsAgreementActivity extends AppCompatActivity {
    private static final String TAG = "[WebSolterio] SnsTermsAgreementActivity";
    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * The toolbar up arrow closes the screen outright instead of going back in the WebView
     * history.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 팝업 웹뷰들도 함께 해제
        for (int i = 0; i < mWebView.getChildCount(); i++) {
            if (mWebView.getChildAt(i) instanceof WebView) ((WebView) mWebView.getChildAt(i)).destroy();
        }
        mWebView.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_sns_terms_agreement);
        // Edge-to-Edge 디스플레이 설정
        EdgeToEdgeHelper.setupForContainer(this, R.id.rootLayout, EdgeToEdgeHelper.Config.transparentBars());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null here only because setSupportActionBar was called on
        // the previous line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.TITLE_MEMBER_REGISTER);

        Intent intent = getIntent();
        String sUrl = intent.getStringExtra("url");                // 회원가입 약관동의 URL
        String sId = intent.getStringExtra("uid");                  // SNS 사용자 고유 식별자
        String sProv = intent.getStringExtra("provider");           // SNS 제공자

        mProgressBar = findViewById(R.id.progressBar);
        mWebView = findViewById(R.id.webView);
        WebSettings webSet = mWebView.getSettings();
        CUtils.DefaultWebSettings(mWebView, webSet);
        // false keeps the disk cache and drops only in-memory entries.
        mWebView.clearCache(false);
        mWebView.setWebChromeClient(new WebChromeClientClass());
        mWebView.setWebViewClient(new _MyWVClient(getApplicationContext()));

        try {
            // POST 파라미터를 사용하여 웹뷰 로드
            String sIdE = URLEncoder.encode(sId, "UTF-8");
            String sProvE = URLEncoder.encode(sProv, "UTF-8");

            String postData = "uid=" + sIdE + "&provider=" + sProvE;
            // The log line carries the user id in plain text.
            CUtils.LOGD(TAG, "▶ clause POST: " + sUrl + " params=" + postData);
            // The body is sent as application/x-www-form-urlencoded, for example
            // "uid=a%40b&provider=kakao".
            mWebView.postUrl(sUrl, postData.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException uee ){
            CUtils.ShowToast("error");
        }
    }

    private class WebChromeClientClass extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mProgressBar.setProgress(newProgress);
            // The bar hides once loading reaches 100 and reappears on the next load.
            mProgressBar.setVisibility((newProgress < 100) ? View.VISIBLE : View.GONE);
        }
        /**
         * 새 창 생성 요청 처리 (보통 target=_blank 또는 window.open 호출)
         *
         * 팝업창을 닫으려면 onCloseWindow 콜백이 필요하고,
         * 이 콜백은 onCreateWindow가 true를 반환하고 resultMsg를 처리해야만 호출됨
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // 기존 웹뷰들 해제 및 제거
            for (int i = 0; i < view.getChildCount(); i++) {
                if (view.getChildAt(i) instanceof WebView) ((WebView) view.getChildAt(i)).destroy();
            }
            view.removeAllViews();
            // 새 웹뷰 생성 및 설정
            WebView newWindowView = new WebView(view.getContext());
            WebSettings webSettings = newWindowView.getSettings();
            CUtils.DefaultWebSettings(newWindowView, webSettings);

            // 웹뷰 클라이언트 설정
            newWindowView.setWebChromeClient(this);
            newWindowView.setWebViewClient(new _MyWVClient(getApplicationContext()));

            // 레이아웃 설정 (전체 화면으로 표시)
            newWindowView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));

            // 새 웹뷰를 화면에 추가
            mWebView.addView(newWindowView);

            // 새 웹뷰의 닫기 요청 처리 (window.close() 호출시)
            newWindowView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    // 팝업창 제거 및 해제
                    mWebView.removeView(window);
                    window.destroy();
                }
            });

            // WebView Transport를 통해 새 웹뷰 반환
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWindowView);
            resultMsg.sendToTarget();

            // Returning true means resultMsg must be sent, as it was just above.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            CUtils.LOGD(TAG, "onJsAlert url=" + url + " message=" + message);
            CUtils.ShowToast(message);
            result.confirm();
            return true;
        }
    }

    private class _MyWVClient extends MyWebViewClient {
        public _MyWVClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs that neither super nor these checks recognise are left to the WebView to load.
            if (!super.shouldOverrideUrlLoading(view, url)) {
                // contains() matches the scheme text anywhere in the URL, query string included.
                if (url.contains("solterio://SolterioInterlockCompleted")) {
                    CUtils.ShowToast(getString(R.string.SUC_SOLTERIO_INTERLOCK));
                    // This assumes the application's main activity is still registered and not
                    // null.
                    BaseGlobalApplication.AppManager.shared().GetBaseMainActivity().AutoLogin();
                    finish();
                    return true;
                } else if (url.contains("solterio://popClose")) {
                    // 팝업창 닫기
                    onBackPressed();
                    return true;
                }
                return false;
            }
            return true;
        }
    }

}
