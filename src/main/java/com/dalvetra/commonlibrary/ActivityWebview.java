/*
 * Shows the single web page passed in the starting Intent on a portrait, edge-to-edge screen with
 * a title bar and a back button. onCreate reads the url and an idx that picks the title, sets up
 * the WebView, and installs two clients: a chrome client that opens popups as child WebViews, and
 * a url client that intercepts app-scheme links for a per-page hide-today flag and for social
 * sharing through the main activity. The back key and the back button both walk the WebView
 * history before finishing. Transparent system bars and the toolbar's top margin are reapplied on
 * create, start, resume and focus regain, since the decor view's root insets stay null until it is
 * attached.
 */
package com.dalvetra.commonlibrary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvetra.commonlibrary.BaseGlobalApplication.AppManager;
import com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.webview.MyWebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWebview extends AppCompatActivity implements View.OnClickListener {
    /**
     * Picks the title from the Intent's idx extra: 1, 2 and 3 each select a title string, while -1
     * (absent) or any other value leaves the title empty.
     */
    private int mIdx = -1;
    private WebView mWebView;
    /**
     * The page url from the Intent, which is also the key under which the hide-today date is
     * stored.
     */
    private String mUrl = "";

    /**
     * Values of the w query parameter of a share link; each one selects which main-activity share
     * method runs.
     */
    public static final String KAKAO = "kakao";
    public static final String TWITTER = "twitter";
    public static final String FACEBOOK = "facebook";
    public static final String WECHAT = "wechat";

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            // resumeTimers acts on the JavaScript timers of every WebView in the process, not just
            // this one.
            mWebView.resumeTimers();
        }

        // Final system bar settings after Activity is ready
        // 화면 복귀 시점에 시스템 바 설정과 상태바 여백을 다시 적용
        getWindow().getDecorView().post(() -> {
            applySystemBarSettings();
            applyStatusBarPadding();
        });
    }

    /**
     * 윈도우 포커스 복귀 시 100ms 지연 후 시스템 바 설정을 재적용.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus reapplies the settings; losing focus does nothing.
        if (hasFocus) {
            getWindow().getDecorView().postDelayed(() -> {
                applySystemBarSettings();
                applyStatusBarPadding();
            }, 100);
        }
    }

    /**
     * 화면이 다시 보일 때 시스템 바 상태를 일관되게 유지.
     */
    @Override
    protected void onStart() {
        super.onStart();
        applySystemBarSettings();
        applyStatusBarPadding();
    }

    @Override
    protected void onDestroy() {
        // The WebView and its popup WebViews are destroyed last, and only when onCreate got far
        // enough to assign it. An empty url finishes before that point.
        super.onDestroy();

        if (mWebView != null) {
            // Popup WebViews added by onCreateWindow are children of mWebView, so they are
            // destroyed before their parent.
            for (int i = 0; i < mWebView.getChildCount(); i++) {
                if (mWebView.getChildAt(i) instanceof WebView) ((WebView) mWebView.getChildAt(i)).destroy();
            }
            mWebView.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            GoToBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, even when GoToBack finishes, so the default back
        // handling never runs from this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GoToBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Steps one page back in the WebView history when it can; with no history, or before the
     * WebView exists, it closes the Activity.
     */
    public void GoToBack() {
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Orientation is fixed to portrait before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.activity_webview);

        // System bar setup with overriding rules
        applySystemBarSettings();

        // Apply status bar height to layout
        applyStatusBarPadding();

        // Only btnBack is wired, and setClickListener ignores a view that is missing from the
        // layout.
        setClickListener(R.id.btnBack);

        Intent intent = this.getIntent();
        mIdx = intent.getIntExtra("idx", -1);

        mUrl = intent.getStringExtra("url");
        // Without a url there is nothing to load, so the Activity finishes and returns, and the
        // title and WebView setup below are skipped.
        if (mUrl == null || mUrl.equals("")) {
            finish();
            return;
        }

        TextView tv = findViewById(R.id.txtTitleName);
        if (tv != null) {
            String titleName = "";
            // Example: idx 2 gives title_news, while idx -1 leaves the title as an empty string.
            if (mIdx == 1) {
                titleName = getString(R.string.title_notice);
            } else if (mIdx == 2) {
                titleName = getString(R.string.title_news);
            } else if (mIdx == 3) {
                titleName = getString(R.string.title_preview);
            }

            tv.setText(titleName);
        }

        mWebView = findViewById(R.id.webView);

        WebSettings webSettings = mWebView.getSettings();
        // Shared defaults are applied first; the zoom and viewport settings below add to them for
        // this screen only, and popup WebViews get just the defaults.
        CUtils.DefaultWebSettings(mWebView, webSettings);

        // Additional settings not in DefaultWebSettings
        webSettings.setSupportZoom(true);

        // Overview mode together with a wide viewport scales the page to fit the screen width when
        // it loads.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setBuiltInZoomControls(true);

        // With false, only the in-memory resource cache is cleared and the disk files are kept.
        mWebView.clearCache(false);

        // WebChromeClient 추가 - 팝업 창 처리를 위해
        mWebView.setWebChromeClient(new WebChromeClientClass());
        mWebView.setWebViewClient(new _MyWVClient(getApplicationContext()));
        mWebView.loadUrl(mUrl);
    }

    /**
     * Turns JavaScript alerts into toasts and hosts window.open popups inside mWebView.
     */
    private class WebChromeClientClass extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The alert is confirmed at once, so the page's script continues without waiting, and
            // returning true suppresses WebView's own dialog.
            CUtils.ShowToast(message);
            result.confirm();
            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The popup WebView is added as a child of mWebView, filling it. Any earlier popup
            // child is destroyed and removed first, so only one popup is shown at a time.
            for (int i = 0; i < view.getChildCount(); i++) {
                if (view.getChildAt(i) instanceof WebView) ((WebView) view.getChildAt(i)).destroy();
            }
            view.removeAllViews();
            WebView newWebView = new WebView(view.getContext());
            WebSettings settings = newWebView.getSettings();

            CUtils.DefaultWebSettings(newWebView, settings);
            // This client is replaced below by one that only handles window close, so alerts
            // inside the popup get WebView's default handling.
            newWebView.setWebChromeClient(this);
            newWebView.setWebViewClient(new _MyWVClient(getApplicationContext()));

            newWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            mWebView.addView(newWebView);

            newWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView closeWindow) {
                    // Closing removes the popup from mWebView and destroys it, which shows the
                    // main page again.
                    mWebView.removeView(closeWindow);
                    closeWindow.destroy();
                }
            });
            // The new WebView must be handed through the transport and the message sent, or the
            // page's window.open gets no window; returning true reports that a window was
            // supplied.
            WebView.WebViewTransport tra = (WebView.WebViewTransport) resultMsg.obj;
            tra.setWebView(newWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }

    /**
     * Handles two app-scheme urls on top of MyWebViewClient; every other url that the base client
     * does not take is returned as false so the WebView loads it.
     */
    private class _MyWVClient extends MyWebViewClient {
        public _MyWVClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
            String splitUrl[] = strUrl.split("\\?");
            String url = splitUrl[0];

            // When the base client handles the url, true is returned so the WebView does not load
            // it as well.
            if (super.shouldOverrideUrlLoading(view, strUrl)) {
                return true;
            }

            // Stores the value of GetDayString under this page's url in a JSON object kept in the
            // EVENT_ONCE_NEW preference, then leaves the screen.
            if (url.equals("solterio://popCloseNoShowToday")) { //오늘 하루 보지 않기
                String once = CUtils.GetPrefString("EVENT_ONCE_NEW");
                JSONObject jsonObj = null;
                try {
                    // An empty preference starts a new object; an existing entry for the same url
                    // is overwritten, and entries for other urls are kept.
                    if (!once.equals("")) {
                        jsonObj = new JSONObject(once);
                    } else {
                        jsonObj = new JSONObject();
                    }

                    jsonObj.put(mUrl, CUtils.GetDayString());
                    CUtils.SetPrefString("EVENT_ONCE_NEW", jsonObj.toString());
                } catch (JSONException e) {
                    // If the stored JSON is malformed, the update stops here, yet the screen still
                    // closes below.
                    e.printStackTrace();
                }

                // onBackPressed is not overridden in this class, so the default back behaviour
                // applies here rather than GoToBack's history walk.
                onBackPressed();

                return true;
            } else if (url.equals("solterio://SNSShare")) {
                // 파라미터: w=공유 대상&t=제목&u=링크&d=설명&pl=이미지 주소&ml=이미지 주소&st=구분 값

                String query = null;
                // The last ?-separated piece becomes the query; a url with no ? at all becomes the
                // query as a whole.
                StringTokenizer st = new StringTokenizer(strUrl, "?");
                while (st.hasMoreTokens()) {
                    query = st.nextToken();
                }
                HashMap<String, String> hm = CUtils.Parsing(query);

                String w = hm.get("w");

                String t = hm.get("t");
                String u = hm.get("u");
                String d = hm.get("d");
                String pl = hm.get("pl");
                String ml = hm.get("ml");
                String st_ = hm.get("st");

                // Absent parameters become empty strings. After this they are never null, so the
                // null checks below always pass. A share link without w shares nothing.
                if (w == null) w = "";
                if (t == null) t = "";
                if (u == null) u = "";
                if (d == null) d = "";
                if (pl == null) pl = "";
                if (ml == null) ml = "";
                if (st_ == null) st_ = "";

                try {
                    // Kakao values are all URL-decoded as UTF-8 (for example t=a%20b becomes "a
                    // b"), WeChat decodes only the title, and Twitter and Facebook values pass on
                    // as received.
                    if (w.equals(KAKAO)) {
                        if (t != null) t = URLDecoder.decode(t, "UTF-8");
                        if (d != null) d = URLDecoder.decode(d, "UTF-8");
                        if (u != null) u = URLDecoder.decode(u, "UTF-8");
                        if (pl != null) pl = URLDecoder.decode(pl, "UTF-8");
                        if (ml != null) ml = URLDecoder.decode(ml, "UTF-8");
                        if (st_ != null) st_ = URLDecoder.decode(st_, "UTF-8");
                    } else if (w.equals(WECHAT)) {
                        if (t != null) t = URLDecoder.decode(t, "UTF-8");
                    }

                    // The share is carried out by the main activity registered with the AppManager
                    // singleton, not by this Activity.
                    BaseMainActivity mainActivity = AppManager.shared().GetBaseMainActivity();

                    if (w.equals(KAKAO)) {
                        mainActivity.KakaoLink(t, u, d, pl, ml, st_);
                    } else if (w.equals(TWITTER)) {
                        mainActivity.TwitterShare(t, ml);
                    } else if (w.equals(FACEBOOK)) {
                        mainActivity.FacebookShare(t, u, d, pl, ml);
                    } else if (w.equals(WECHAT)) {
                        mainActivity.WechatShare(t, u, d, pl, ml, st_);
                    }

                    // There is one analytics label per share target; for Kakao, an st of "2"
                    // selects a different label from any other value, including empty.
                    if (w.equals(KAKAO)) {
                        String label = "";
                        if (st_.equals("2")) {
                            label = "SNS대국신청,카카오톡";
                        } else {
                            label = "기보공유,카카오톡";
                        }

                        mainActivity.OnAnalytics(label);
                    } else if (w.equals(TWITTER)) {
                        mainActivity.OnAnalytics("기보공유,트위터");
                    } else if (w.equals(FACEBOOK)) {
                        mainActivity.OnAnalytics("기보공유,페이스북");
                    } else if (w.equals(WECHAT)) {
                        mainActivity.OnAnalytics("기보공유,위챗");
                    }
                } catch (UnsupportedEncodingException e) {
                    // A decoding failure shows an error toast, and the url is still consumed by
                    // the return below.
                    CUtils.ShowToast("error");
                }

                return true;
            }

            // Any other url returns false, so the WebView loads it itself.
            return false;
        }
    }

    /**
     * Sets this Activity as the click listener only when the view exists in the layout.
     */
    private void setClickListener(int resId) {
        View v = findViewById(resId);
        if (v == null) return;

        v.setOnClickListener(this);
    }

    // 상태바 높이 계산: WindowInsets → 시스템 리소스 → 기본값 순서
    private int getStatusBarHeightDirect() {
        int statusBarHeight = 0;

        // WindowInsets 가 있으면 그 값을 바로 사용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android.view.WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                android.graphics.Insets statusBarRect = insets.getInsets(android.view.WindowInsets.Type.systemBars());
                return statusBarRect.top;
            }
        }

        // fallback 으로 표준 리소스 방식 시도
        if (statusBarHeight <= 0) {
            // getIdentifier returns 0 when the platform has no such dimension, which leaves the
            // height at 0 for the fallback step.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }

        // 값을 얻지 못하면 기본값 사용
        if (statusBarHeight <= 0) {
            float density = getResources().getDisplayMetrics().density;
            // Example: a density of 3.0 gives 132 pixels.
            statusBarHeight = (int)(44 * density); // 기본 상태바 높이 44dp
        }

        CUtils.LOGD("ActivityWebview", "Final status bar height: " + statusBarHeight);
        return statusBarHeight;
    }

    // 시스템 바 설정 메서드 (EdgeToEdgeHelper 오버라이딩)
    private void applySystemBarSettings() {
        // 상태바 투명화
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));

        // 상태바 아이콘을 어두운 색으로 표시
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // FitsSystemWindows를 false로 주어 앱의 레이아웃(toolbar_container 포함)이 화면 끝까지 확장되게 함
            getWindow().setDecorFitsSystemWindows(false);
            // Passing the flag as both value and mask sets only the light-status-bar bit, so
            // status bar icons draw dark and other appearance bits stay unchanged.
            getWindow().getInsetsController().setSystemBarsAppearance(
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            );
        } else {
            // 구형폰 하위 호환 분기 (플래그조작)
            int visibility = getWindow().getDecorView().getSystemUiVisibility();
            // The flags are ORed into the current value, so existing bits are kept while the
            // layout extends under the status bar with dark icons; the hide-navigation layout flag
            // is then cleared.
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            visibility &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(visibility);
        }

        // 네비게이션바 투명화
        getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));

        CUtils.LOGD("ActivityWebview", "System bar settings applied (overriding EdgeToEdgeHelper)");
    }

    // 상태바 높이만큼 툴바 상단 마진 적용 메서드
    private void applyStatusBarPadding() {
        // Sets the top margin to the status bar height so the toolbar sits below the transparent
        // status bar. Left, right and bottom margins are set to 0. Repeated calls overwrite the
        // margin rather than adding to it.
        LinearLayout toolbarContainer = findViewById(R.id.toolbar_container);
        if (toolbarContainer != null) {
            ViewGroup.LayoutParams params = toolbarContainer.getLayoutParams();
            // Only margin-capable layout params can take the offset; with any other kind nothing
            // changes.
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) params;

                int statusBarHeight = getStatusBarHeightDirect();
                layoutParams.setMargins(0, statusBarHeight, 0, 0);
                toolbarContainer.setLayoutParams(layoutParams);

                CUtils.LOGD("ActivityWebview", "Toolbar container margin applied: " + statusBarHeight);
            }
        } else {
            CUtils.LOGE("ActivityWebview", "ERROR: toolbar_container not found!");
        }
    }
}
