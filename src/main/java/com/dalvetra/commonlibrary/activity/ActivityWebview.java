package com.dalvetra.commonlibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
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

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.app.AppManager;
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
     * These are the accepted values of the "w" query parameter in a share link, compared with
     * equals() to choose the share call.
     */
    public static final String KAKAO	 = "kakao";
    public static final String TWITTER	 = "twitter";
    public static final String FACEBOOK	 = "facebook";
    public static final String WECHAT	 = "wechat";

    private WebView mWebView;
    /**
     * Selects the title: 1, 2 and 3 each pick a string, and any other value, including the default
     * -1, leaves the title empty.
     */
    private int mIdx = -1;
    /**
     * The loaded page url, which is also the key for today's date in EVENT_ONCE_NEW, so
     * OpenEventActivity only finds that entry when it gets this same url as eventKey.
     */
    private String mUrl = "";

    @Override
    public void onResume() {
        super.onResume();
        // resumeTimers() resumes JavaScript timers for every WebView in the process, not only this
        // one.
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
        // mWebView is only set after the url checks in onCreate, so an activity that finished
        // early for a missing or empty url reaches here with it still null. Its popup WebViews
        // are destroyed with it.
        if (mWebView != null) {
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
        boolean bRet = false;

        switch (keyCode) {
            // Back is always consumed here, so the default key handling never sees it; GoToBack
            // chooses between page history and closing.
            case KeyEvent.KEYCODE_BACK: {
                GoToBack();
                bRet = true;
                break;
            }
            default:
                bRet = super.onKeyDown(keyCode, event);
                break;
        }

        return bRet;
    }

    /**
     * Goes one page back while the WebView has history and otherwise finishes; it also finishes
     * when mWebView is still null because onCreate returned early.
     */
    public void GoToBack() {
        if (mWebView != null) {
            if (mWebView.canGoBack()) mWebView.goBack(); else finish();
        } else finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_webview);

        // 시스템바 설정을 레이아웃 설정 후에 다시 적용
        applySystemBarSettings();
        applyStatusBarPadding();

        setClickListener(R.id.btnBack);

        Intent intent = getIntent();
        mIdx = intent.getIntExtra("idx", -1);
        mUrl = intent.getStringExtra("url");

        // A missing or empty url closes the screen before mWebView is assigned, which is why
        // GoToBack and onDestroy check for null.
        if (mUrl == null) {
            finish();
            return;
        }

        if (mUrl.equals("")) {
            finish();
            return;
        }

        // 타이틀 설정
        TextView tt = findViewById(R.id.txtTitleName);
        if (tt != null) {
            String title = "";

            switch (mIdx) {
                case 1:
                    title = getString(R.string.title_notice);
                    break;
                case 2:
                    title = getString(R.string.title_news);
                    break;
                case 3:
                    title = getString(R.string.title_preview);
                    break;
            }
            tt.setText(title);
        }

        // 웹뷰 초기화
        mWebView = findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();

        // Webview 설정을 셋팅한다.
        CUtils.DefaultWebSettings(mWebView, settings);

        // 웹에서 확대/축소 기능 사용 설정
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        // Wide viewport together with overview mode lays the page out at its own width and then
        // zooms out to fit the screen.
        settings.setUseWideViewPort(true);
        // 기본적인 확대축소 기능 없으면 확대기능 적용 안됨
        settings.setBuiltInZoomControls(true);

        // WebView 설정을 합니다.
        mWebView.clearCache(false);
        // Popup windows and JavaScript alerts reach the handlers below only through this chrome
        // client.
        mWebView.setWebChromeClient(new WebChromeClientClass());
        mWebView.setWebViewClient(new _MyWVClient(getApplicationContext()));
        mWebView.loadUrl(mUrl);
    }

    /**
     * Ids that are absent from the layout are skipped without error.
     */
    private void setClickListener(int id) {
        View theView;
        theView = findViewById(id);
        if (theView == null) return;
        theView.setOnClickListener(this);
    }

    private class _MyWVClient extends MyWebViewClient {
        public _MyWVClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String link) {
            String baseUrl = link.split("\\?")[0];

            // Returning true stops the WebView from loading the link; returning false lets it load
            // normally.
            if (super.shouldOverrideUrlLoading(view, link)) return true;
            else if (baseUrl.equals("solterio://popCloseNoShowToday")) {
                // The preference holds a JSON object that maps page urls to the day string of
                // their dismissal; an empty value starts a new object.
                String onceNew = CUtils.GetPrefString("EVENT_ONCE_NEW");

                try {
                    JSONObject obj = (!onceNew.equals("") ? new JSONObject(onceNew) : new JSONObject());

                    // Any earlier date for this url is overwritten, so the latest dismissal wins.
                    obj.put(mUrl, CUtils.GetDayString());
                    CUtils.SetPrefString("EVENT_ONCE_NEW", obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This activity does not override onBackPressed, so this takes the default back
                // path instead of GoToBack's step through page history.
                onBackPressed();
                return true;
            } else if (baseUrl.equals("solterio://SNSShare")) {
                String query = null;

                // Keeps the last '?'-separated token; for a link without '?' that token is the
                // whole link.
                StringTokenizer token = new StringTokenizer(link, "?");

                while (token.hasMoreTokens()) query = token.nextToken();

                HashMap<String, String> map = CUtils.Parsing(query);

                String where = map.get("w");
                String title = map.get("t");
                String url = map.get("u");
                String desc = map.get("d");
                String picLink = map.get("pl");
                String mobLink = map.get("ml");
                String stamp = map.get("st");

                // Every field used below is replaced with "" when it is missing, so the share
                // calls never receive null. A link without "w" shares nothing.
                if (where == null) where = "";
                if (title == null) title = "";
                if (url == null) url = "";
                if (desc == null) desc = "";
                try {

                    if (picLink == null) picLink = "";
                    if (mobLink == null) mobLink = "";
                    if (stamp == null) stamp = "";

                    // One target URL-decodes all six fields and another decodes only the title;
                    // the other two receive the values exactly as parsed. URLDecoder turns
                    // "a%20b+c" into "a b c" because '+' also becomes a space.
                    if (where.equals(KAKAO)) {
                        if (title != null) title = URLDecoder.decode(title, "UTF-8");
                        else title = "";
                        if (desc != null) desc = URLDecoder.decode(desc, "UTF-8");
                        else desc = "";
                        if (url != null) url = URLDecoder.decode(url, "UTF-8");
                        else url = "";

                        if (picLink != null) picLink = URLDecoder.decode(picLink, "UTF-8");
                        else picLink = "";
                        if (mobLink != null) mobLink = URLDecoder.decode(mobLink, "UTF-8");
                        else mobLink = "";
                        if (stamp != null) stamp = URLDecoder.decode(stamp, "UTF-8");
                        else stamp = "";
                    } else if (where.equals(WECHAT)) {
                        if (title != null) title = URLDecoder.decode(title, "UTF-8");
                        else title = "";

                    }
                    // The share itself is delegated to the main activity obtained from the
                    // application's AppManager each time a share link arrives.
                    AppManager.BaseMainActivity mn = BaseGlobalApplication.AppManager.shared().GetBaseMainActivity();

                    // A "w" value matching none of the four constants shares and logs nothing, but
                    // the link is still consumed below.
                    if (where.equals(KAKAO)) mn.KakaoLink(title, url, desc, picLink, mobLink, stamp);
                    else if (where.equals(TWITTER)) mn.TwitterShare(title, mobLink);
                    else if (where.equals(FACEBOOK)) mn.FacebookShare(title, url, desc, picLink, mobLink);
                    else if (where.equals(WECHAT)) mn.WechatShare(title, url, desc, picLink, mobLink, stamp);

                    // For this target, an "st" value of "2" selects a different analytics label
                    // than any other "st" value.
                    if (where.equals(KAKAO)) mn.OnAnalytics((stamp.equals("2") ? "SNS대국신청,카카오톡" : "기보공유,카카오톡"));
                    else if (where.equals(TWITTER)) mn.OnAnalytics("기보공유,트위터");
                    else if (where.equals(FACEBOOK)) mn.OnAnalytics("기보공유,페이스북");
                    else if (where.equals(WECHAT)) mn.OnAnalytics("기보공유,위챗");

                } catch (UnsupportedEncodingException e) {

                    // UTF-8 is always supported, so this toast is only a formal fallback.
                    CUtils.ShowToast("error");
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Hosts window.open popups as a child WebView inside mWebView and shows JavaScript alerts as
     * toasts.
     */
    private class WebChromeClientClass extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The popup WebView is nested inside mWebView, so destroying and clearing its children
            // first keeps only one popup open at a time.
            for (int i = 0; i < view.getChildCount(); i++) {
                if (view.getChildAt(i) instanceof WebView) ((WebView) view.getChildAt(i)).destroy();
            }
            view.removeAllViews();

            WebView newWV = new WebView(view.getContext());
            WebSettings settings = newWV.getSettings();

            // Webview 설정을 셋팅한다.
            CUtils.DefaultWebSettings(newWV, settings);

            // This client is replaced a few lines below by one that only handles closing, so the
            // popup uses default handling for further windows and alerts.
            newWV.setWebChromeClient(this);
            newWV.setWebViewClient(new _MyWVClient(getApplicationContext()));
            newWV.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            ));

            // Being a child of mWebView, the popup covers the page area and is destroyed with it
            // in onDestroy.
            mWebView.addView(newWV);

            newWV.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    // Runs when the popup's script closes its window; removing and destroying it
                    // shows the main page again.
                    mWebView.removeView(window);
                    window.destroy();
                }
            });

            // The WebView completes window creation by receiving the new view through the
            // transport and sending the message; returning true tells it that a window was
            // created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWV);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Java script에서 alert 처리를 위해서 toast를 이용한다
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Confirming at once releases the page script, which waits until the alert is
            // dismissed.
            CUtils.ShowToast(message);
            result.confirm();
            return true;
        }
    }

    public static class OpenOtherAct {
        public void OnOpenMemberShopActivity() {
        }

        public void OnOpenShopActivity() {
        }

        /**
         * Returns false only when the preference maps eventKey to today's day string. A missing
         * key, another day or unreadable JSON all return true. For example, after a
         * popCloseNoShowToday today for url U, passing U returns false until the day string
         * changes. Only eventKey and the stored preference affect the result.
         */
        public boolean OpenEventActivity(int idx, String eventKey, String title, String tag, String url) {
            boolean bRet = true;
            String onceNew = CUtils.GetPrefString("EVENT_ONCE_NEW");

            try {
                final JSONObject obj = (!onceNew.equals("") ? new JSONObject(onceNew) : new JSONObject());
                // getString throws JSONException for an absent key, which lands in the catch and
                // leaves bRet true.
                String date = obj.getString(eventKey);

                if (date.equals(CUtils.GetDayString())) bRet = false;
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            return bRet;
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

        // Content now draws behind both transparent bars, so applyStatusBarPadding has to run next
        // to keep the toolbar out of the status bar.
        CUtils.LOGD("ActivityWebview", "System bar settings applied (overriding EdgeToEdgeHelper)");
    }

    // 상태바 높이만큼 상단 여백을 설정하는 메소드
    private void applyStatusBarPadding() {
        // Offsets toolbar_container with a top margin equal to the status bar height; each call
        // also resets the left, right and bottom margins to 0.
        LinearLayout toolbarContainer = findViewById(R.id.toolbar_container);

        if (toolbarContainer != null) {
            ViewGroup.LayoutParams layoutParams = toolbarContainer.getLayoutParams();

            // Only margin-capable layout params can carry the offset; with any other kind the
            // toolbar stays where it is.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;

                // 상태바 높이 가져오기 (직접 계산)
                int statusBarHeight = getStatusBarHeightDirect();

                // 상단 여백 설정
                marginParams.setMargins(0, statusBarHeight, 0, 0);
                // setLayoutParams requests a new layout so the changed margin takes effect.
                toolbarContainer.setLayoutParams(marginParams);

                // 디버깅을 위한 로그
                CUtils.LOGD("ActivityWebview", "Toolbar container margin applied: " + statusBarHeight);
            }
        } else {
            CUtils.LOGE("ActivityWebview", "ERROR: toolbar_container not found!");
        }
    }

    // 직접 상태바 높이를 계산하는 메소드
    private int getStatusBarHeightDirect() {
        // 1. 먼저 시스템 윈도우 인셋에서 가져오기
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Root insets are null until the view is attached, for example during onCreate, so
            // early calls fall through to the resource lookup.
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                // This is the top inset in pixels across all system bar types.
                Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                return systemBars.top;
            }
        }

        // 2. 시스템 리소스에서 가져오기
        int statusBarHeight = 0;
        // Looks up the platform dimension by name; an id of 0 means it was not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        // 3. 기본값 제공 (디바이스별 기본 상태바 높이)
        if (statusBarHeight <= 0) {
            // dp를 px로 변환하여 기본값 설정
            statusBarHeight = (int) (44 * getResources().getDisplayMetrics().density);
        }

        CUtils.LOGD("ActivityWebview", "Final status bar height: " + statusBarHeight);
        return statusBarHeight;
    }
}
