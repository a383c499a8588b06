package com.dalvetra.commonlibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.webview.MyWebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView mWebView;
    private int mIdx = -1;
    /**
     * This is the POST target and also the key under which today's date is saved when the page
     * asks not to show again today.
     */
    private String mUrl = "";

    @Override
    public void onResume() {
        super.onResume();
        // resumeTimers() is process-wide and resumes timers for every WebView.
        if (mWebView != null) mWebView.resumeTimers();

        // EdgeToEdgeHelper 덮어쓰기 - 액티비티 레벨에서 최종 설정
        getWindow().getDecorView().post(() -> {
            applySystemBarSettings();
            applyStatusBarPadding();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // 포커스가 돌아올 때 EdgeToEdgeHelper가 덮어쓴 설정을 다시 적용
            getWindow().getDecorView().postDelayed(() -> {
                applySystemBarSettings();
                applyStatusBarPadding();
            }, 100);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 시스템바 설정 적용
        applySystemBarSettings();
        applyStatusBarPadding();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_event);

        // 시스템바 설정을 레이아웃 설정 후에 다시 적용
        applySystemBarSettings();
        applyStatusBarPadding();

        Intent it = getIntent();

        mIdx = it.getIntExtra("idx", -1);
        mUrl = it.getStringExtra("url");

        it.getStringExtra("appid");
        String pwd = it.getStringExtra("apppwd");
        String org_id = it.getStringExtra("org_id");

        // 타이틀 설정
        TextView tt = findViewById(R.id.txtTitleName);

        if (tt != null) tt.setText(R.string.title_notice_popup);
        setClickListener(R.id.btnBack);

        // 웹뷰 초기화
        mWebView = findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();

        // Webview 설정을 셋팅한다.
        CUtils.DefaultWebSettings(mWebView, settings);

        // 웹에서 확대/축소 기능 사용 설정
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // 기본적인 확대축소 기능 없으면 확대기능 적용 안됨
        settings.setBuiltInZoomControls(true);

        // WebView 설정을 합니다.
        mWebView.clearCache(false);
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it has expired and goes to the
        // network only when there is none.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setWebChromeClient(new WebChromeClientClass());
        mWebView.setWebViewClient(new _MyWVClient(getApplicationContext()));

        // POST로 네트워크 신청을 한다.
        try {
            // Builds a form body in which appid comes from org_id and apppwd from apppwd, each
            // URL-encoded, so org_id "a b" becomes "appid=a+b".
            StringBuilder sBuilder = new StringBuilder();

            sBuilder.append("appid=");
            sBuilder.append(URLEncoder.encode(org_id, "UTF-8"));
            sBuilder.append("&apppwd=");
            sBuilder.append(URLEncoder.encode(pwd, "UTF-8"));

            // After URL-encoding the text is plain ASCII, so getBytes() with the default charset
            // produces the same bytes.
            byte[] postData = sBuilder.toString().getBytes();
            mWebView.postUrl(mUrl, postData);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this toast, which would leave the page unloaded, is
            // only a formal fallback.
            CUtils.ShowToast("error");
        }
    }

    private void setClickListener(int id) {
        View theView;
        theView = findViewById(id);
        if (theView == null) return;
        theView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            // This follows the same history-then-close rule as onBackPressed, and any exception
            // from goBack closes the screen instead.
            if (mWebView.canGoBack()) {
                try {
                    mWebView.goBack();
                } catch (Exception e) {
                    finish();
                }
            } else finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Overridden so that system back walks the page history; the popClose links below also
        // come through here.
        if (mWebView.canGoBack()) {
            try {
                mWebView.goBack();
            } catch (Exception e) {
                finish();
            }
        } else finish();
    }

    private class _MyWVClient extends MyWebViewClient {
        public _MyWVClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String baseUrl = url.split("\\?")[0];

            if (super.shouldOverrideUrlLoading(view, url)) return false;
            else if (baseUrl.equals("solterio://popClose")) {
                // Because this goes through onBackPressed, it steps back in history when it can
                // instead of always closing.
                onBackPressed();
                return true;
            } else if (baseUrl.equals("solterio://popCloseNoShowToday")) {
                String onceNew = CUtils.GetPrefString("EVENT_ONCE_NEW");

                try {
                    // Uses the same url-to-day-string JSON that OpenEventActivity reads; an empty
                    // preference starts a new object.
                    JSONObject obj = (!onceNew.equals("") ? new JSONObject(onceNew) : new JSONObject());

                    // Overwrites any earlier date for this url, so the latest dismissal wins.
                    obj.put(mUrl, CUtils.GetDayString());
                    CUtils.SetPrefString("EVENT_ONCE_NEW", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Like popClose, this steps back first when history exists, so the screen can stay
                // open after the date is saved.
                onBackPressed();
                return true;
            } else if (baseUrl.equals("solterio://popOpenBrowser")) {
                String query = null;

                // The query is the last '?'-separated token, or the whole link when it contains no
                // '?'.
                StringTokenizer token = new StringTokenizer(url, "?");

                while (token.hasMoreTokens()) query = token.nextToken();

                HashMap<String, String> map = CUtils.Parsing(query);

                String loadUrl = map.get("url");

                if (loadUrl != null) {
                    try {
                        loadUrl = URLDecoder.decode(loadUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    loadUrl = "";
                }

                // A missing or empty url opens nothing, but the link is still consumed.
                if (!loadUrl.isEmpty()) {
                    // ACTION_VIEW hands the url to whichever outside app handles it, so the page
                    // leaves this WebView.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl));
                    startActivity(browserIntent);
                }

                return true;
            }

            return false;
        }
    }

    private class WebChromeClientClass extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Removes earlier child views from mWebView before adding the new popup, so only one
            // popup is shown at a time.
            view.removeAllViews();

            WebView newWV = new WebView(view.getContext());

            WebSettings settings = newWV.getSettings();

            // Webview 설정을 셋팅한다.
            CUtils.DefaultWebSettings(newWV, settings);

            // This is replaced below by a client that only handles closing.
            newWV.setWebChromeClient(this);
            newWV.setWebViewClient(new _MyWVClient(getApplicationContext()));
            newWV.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));

            // As a child of mWebView, the popup covers the page area.
            mWebView.addView(newWV);

            newWV.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    // Runs when the popup's script closes its window and takes the popup out of
                    // the view tree.
                    mWebView.removeView(window);
                }
            });

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

            // The new WebView goes back through the transport, and sending the message completes
            // window creation; returning true reports a created window.
            transport.setWebView(newWV);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Java script에서 alert 처리를 위해서 toast를 이용한다
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            CUtils.ShowToast(message);
            // Confirming at once releases the page script, which waits until the alert is
            // dismissed.
            result.confirm();
            return true;
        }
    }

    // 시스템바 설정을 적용하는 메소드 (EdgeToEdgeHelper 설정을 덮어쓰기)
    private void applySystemBarSettings() {
        // 1. 상태바 색상 설정
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));

        // 2. API 30 이상 대응 코드
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 콘텐츠를 시스템바 영역까지 확장
            getWindow().setDecorFitsSystemWindows(false);

            // 상태바 아이콘을 어두운 색으로 표시
            getWindow().getInsetsController().setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            );
        } else {
            // API 30 미만용 대응 코드
            getWindow().getDecorView().setSystemUiVisibility(
                    (getWindow().getDecorView().getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                            & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
        }

        // 3. 네비게이션 바도 투명하게
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));

        // Content now draws behind both transparent bars, so applyStatusBarPadding must follow to
        // keep the toolbar out of the status bar.
        CUtils.LOGD("EventActivity", "System bar settings applied");
    }

    // 상태바 높이만큼 상단 여백을 설정하는 메소드
    private void applyStatusBarPadding() {
        // Sets a top margin equal to the status bar height and resets the other three margins to 0
        // each time.
        LinearLayout toolbarContainer = findViewById(R.id.toolbar_container);

        if (toolbarContainer != null) {
            ViewGroup.LayoutParams layoutParams = toolbarContainer.getLayoutParams();

            // With layout params that cannot take margins, the toolbar is left unchanged.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;

                // 상태바 높이 가져오기 (직접 계산)
                int statusBarHeight = getStatusBarHeightDirect();

                // 상단 여백 설정
                marginParams.setMargins(0, statusBarHeight, 0, 0);
                toolbarContainer.setLayoutParams(marginParams);

                // 디버깅을 위한 로그
                CUtils.LOGD("EventActivity", "Toolbar container margin applied: " + statusBarHeight);
            }
        } else {
            CUtils.LOGE("EventActivity", "ERROR: toolbar_container not found!");
        }
    }

    /**
     * Tries the live top system-bar inset first, then the platform status_bar_height dimension,
     * then a 44dp default.
     */
    private int getStatusBarHeightDirect() {
        // 1. 먼저 시스템 윈도우 인셋에서 가져오기
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Insets are null before the view is attached, so calls made during onCreate use the
            // resource or default value instead.
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                return systemBars.top;
            }
        }

        // 2. 시스템 리소스에서 가져오기
        int statusBarHeight = 0;
        // An id of 0 means the platform dimension was not found, which leaves the height at 0 and
        // triggers the default.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // 3. 기본값 제공 (디바이스별 기본 상태바 높이)
        if (statusBarHeight <= 0) {
            // dp를 px로 변환하여 기본값 설정
            statusBarHeight = (int) (44 * getResources().getDisplayMetrics().density);
        }

        CUtils.LOGD("EventActivity", "Final status bar height: " + statusBarHeight);
        return statusBarHeight;
    }
}
