/*
 * Handles the URLs that the superclass does not consume when the page navigates. Custom-scheme
 * addresses are split at the first '?', and the base part is looked up in a handler table that the
 * constructor fills once. The query is parsed into a string map, which each handler reads through
 * lenient getters that fall back to defaults. Other addresses go to an external activity. Handlers
 * mostly call the hosting main activity or write preferences. Results go back to the page through
 * notifyWebView, which builds a javascript: URL and loads it on the UI thread.
 */
package com.dalvetra.commonlibrary.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.activity.ActivityWebview;
import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.constants.ConstantsPop;
import com.dalvetra.commonlibrary.shop.PointShopProtocol;
import com.dalvetra.commonlibrary.storage.ImgDataSaveManager;
import com.dalvetra.commonlibrary.storage.SgfSaveManager;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * BaseWVClient - Solterio 웹뷰 프로토콜 처리 클라이언트
 */
@SuppressWarnings("deprecation")
public class BaseWVClient extends MyWebViewClient {
    private static final String TAG = "[WebSolterio] " + BaseWVClient.class.getSimpleName();

    // 상수
    private static final String UTF_8 = "UTF-8";
    private static final String SOLTERIO_WEBSITE = "http://www.solterio.com";
    /** 웹앱 측 로그 접두사 */
    private static final String WEBAPP_LOG_PREFIX = "###### Log from WebApp : ";
    /**
     * Filled with two ints and a boolean, e.g. remain 3, total 10, display true gives
     * "(remain:3/total:10) display:true".
     */
    private static final String CAMERA_LOG_FORMAT = "(remain:%d/total:%d) display:%s";
    /**
     * Takes the app version string (with an optional store label in front), the web version int
     * from preferences, and the file version.
     */
    private static final String VERSION_MSG_FORMAT = "AppVer : %s\n WebVer : %d\n FileVer : %s";

    // 기본값
    private static final String DEFAULT_STRING_VALUE = "";
    /**
     * Fallback text for a missing int parameter, so that getIntParam parses it to 0 without
     * entering its catch block.
     */
    private static final String DEFAULT_INT_VALUE = "0";
    /**
     * Together with BOOLEAN_TRUE_TEXT, these are the only truthy forms: exactly "1", or "true" in
     * any case. "yes", "0", "" and a missing key all read as false.
     */
    private static final String BOOLEAN_TRUE = "1";
    private static final String BOOLEAN_TRUE_TEXT = "true";
    private static final int DEFAULT_INT = 0;
    private static final boolean DEFAULT_BOOLEAN = false;

    /**
     * SNS 플랫폼 타입 상수
     */
    private static final String SNS_TWITTER = "twitter";
    private static final String SNS_WECHAT = "wechat";
    private static final String SNS_KAKAO = "kakao";
    private static final String SNS_FACEBOOK = "facebook";
    private static final String SNS_GOOGLE = "google";
    private static final String SNS_NAVER = "naver";
    
    /**
     * Every command ends in calls on this activity. It also supplies the WebView used by
     * notifyWebView and the two save managers.
     */
    private final AppManager.BaseMainActivity baseMainActivity;
    /**
     * May be null; solterioSnsShare checks it before closing the dialog.
     */
    private final BaseWebChromeClient mParent;
    /**
     * May be null, in which case screenshot saves reply with a failure straight away.
     */
    private final ImgDataSaveManager imgDataSaveManager;
    private final SgfSaveManager sgfSaveManager;

    // URL 처리를 위한 설정 가능한 핸들러들
    private final Map<String, UrlHandler> urlHandlers = new HashMap<>();

    // JavaScript 호출 포맷들
    private static final String JAVASCRIPT_FORMAT = "javascript:G_VAR.MAIN_APP.OnRecvFromMobile('CMD_AOS_VERSION','%s')";

    /**
     * URL 핸들러 인터페이스
     */
    @FunctionalInterface
    private interface UrlHandler {
        /**
         * Receives the parsed query map, or a fresh empty map when the URL has no '?' part.
         */
        void handle(Map<String, String> params);
    }
    
    /**
     * 생성자
     */
    public BaseWVClient(AppManager.BaseMainActivity baseMainActivity, Context context, BaseWebChromeClient parent) {
        super(context);
        this.baseMainActivity = baseMainActivity;
        this.mParent = parent;

        // Manager 인스턴스 초기화
        this.sgfSaveManager = baseMainActivity.getSgfSaveManager();
        this.imgDataSaveManager = baseMainActivity.getImgDataSaveManager();

        // Runs last so that the method references bind to a fully assigned instance.
        initializeUrlHandlers();
    }
    
    /**
     * URL 핸들러들을 초기화
     */
    private void initializeUrlHandlers() {
        // 기본 프로토콜 핸들러들
        urlHandlers.put("solterio://bet_info", this::solterioBetInfo);
        urlHandlers.put("solterio://tgmall", this::solterioShop);
        urlHandlers.put("solterio://member_shop", this::memberShop);
        urlHandlers.put("solterio://SNSLogin", this::solterioSnsLogin);
        // Exit takes no parameters, so a lambda adapts it to the UrlHandler shape.
        urlHandlers.put("solterio://Exit", params -> solterioExit());
        urlHandlers.put("solterio://AppReady", this::solterioAppReady);
        urlHandlers.put("solterio://ReadyLogin", this::solterioReadyLogin);
        urlHandlers.put("solterio://SolterioLoginTry", this::solterioLoginTry);
        urlHandlers.put("solterio://SolterioLogin", this::solterioSuccessfulLogin);
        urlHandlers.put("solterio://SNSShare", this::solterioSnsShare);
        urlHandlers.put("solterio://ShowVersion", this::solterioShowVersion);
        urlHandlers.put("solterio://SolterioLog", this::solterioLog);
        urlHandlers.put("solterio://SolterioMyLog", this::solterioMyLog);
        urlHandlers.put("solterio://SolterioWebURL", this::solterioWebUrl);
        urlHandlers.put("solterio://ReqShowRewardAD", this::solterioReqShowRewardAd);
        urlHandlers.put("solterio://ReqShowStepRewardAD", this::solterioReqShowStepRewardAd);
        urlHandlers.put("solterio://ReqShowIntersAD", this::solterioReqShowIntersAd);
        urlHandlers.put("solterio://popOpenBrowser", this::solterioPopOpenBrowser);
        urlHandlers.put("solterio://SolterioPIP", this::solterioPip);
        
        // 기능 확장 핸들러들
        urlHandlers.put("solterio://showBannderAd", this::solterioShowBannerAd);
        // Keys are matched by exact HashMap lookup. The page must send each base string character
        // for character, with the same case and no trailing slash.
        urlHandlers.put("solterio://hideBannderAd", this::solterioHideBannerAd);
        urlHandlers.put("solterio://camera", this::solterioCamera);
        urlHandlers.put("solterio://camera_test", this::solterioCameraTest);

        // SGF 파일 관련 프로토콜 추가
        urlHandlers.put("solterio://save_sgf_to_mobile", this::solterioSaveSgfToMobile);
        urlHandlers.put("solterio://open_sgf_from_mobile", this::solterioOpenSgfFromMobile);

        // 스크린샷 관련 프로토콜 추가
        urlHandlers.put("solterio://save_img_data_to_mobile", this::solterioSaveImgDataToMobile);

        // 로그인 약관 동의 설정
        urlHandlers.put("solterio://SetPrivacyAgreed", this::solterioSetPrivacyAgreed);

        // 종료 프로모 URL 처리 (intent:// / http(s):// 분기)
        urlHandlers.put("solterio://ExitPromoOpen", this::openExitPromoUrl);

        // 포인트샵 프로토콜
        urlHandlers.put("solterio://PointShopItems", this::pointShopItems);
        urlHandlers.put("solterio://PointShopBuyResult", this::pointShopBuyResult);
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The superclass gets the first chance; when it claims the URL, no handler here runs.
        if (super.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        
        // Any exception from a handler is caught and logged here, including an
        // IllegalArgumentException from decoding or a NumberFormatException from the event time.
        // The page gets no reply in that case.
        try {
            handleSolterioProtocol(url);
        } catch (Exception e) {
            CUtils.LOGE(TAG, "Error handling URL: " + url + ", " + e.getMessage());
        }
        
        // Returns true in every path, so the WebView itself never loads a URL that reaches this
        // point. Non-custom URLs are handed to an external activity instead.
        return true;
    }
    
    /**
     * Solterio 프로토콜을 처리하는 중앙화된 메서드
     */
    private void handleSolterioProtocol(String url) {
        String[] parts = url.split("\\?", 2);
        String baseUrl = parts[0];
        
        UrlHandler handler = urlHandlers.get(baseUrl);
        if (handler != null) {
            Map<String, String> params = parts.length > 1 ? 
                parseUrlParams(parts[1]) : new HashMap<>();
            handler.handle(params);
        } else {
            // Reached for unregistered custom commands and for ordinary http(s) or other schemes
            // alike.
            handleUnknownProtocol(url, baseUrl);
        }
    }
    
    /**
     * 알 수 없는 프로토콜 처리
     */
    private void handleUnknownProtocol(String url, String baseUrl) {
        // This uses contains rather than startsWith, so any URL that holds the scheme text
        // anywhere is only logged and never opened.
        if (url.contains("solterio://")) {
            CUtils.LOGW(TAG, "Unknown Solterio protocol: " + baseUrl);
        } else {
            // 다른 프로토콜은 외부 브라우저로
            openInExternalBrowser(url);
        }
    }
    
    /**
     * URL 파라미터 파싱 (CUtils.Parsing 사용)
     */
    private Map<String, String> parseUrlParams(String paramString) {
        // Covers the empty query produced by a URL that ends in '?', as well as a blank one.
        if (paramString == null || paramString.trim().isEmpty()) {
            return new HashMap<>();
        }
        
        // Values are handed to handlers exactly as Parsing returns them; handlers that need URL
        // decoding call safeUrlDecode on specific keys.
        return CUtils.Parsing(paramString);
    }
    
    /**
     * 외부 브라우저에서 URL 열기
     */
    private void openInExternalBrowser(String url) {
        try {
            // ACTION_VIEW lets the system pick any app registered for the URI's scheme, not only a
            // browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            baseMainActivity.startActivity(intent);
        } catch (Exception e) {
            // Covers the case where no activity can handle the URI, which the system reports with
            // an exception.
            CUtils.LOGE(TAG, "Failed to open URL in external browser: " + url + ", " + e.getMessage());
        }
    }

    /**
     * 종료 프로모 URL 처리
     *
     *  URL 스킴 분기:
     *   - intent://     : Android Intent URI — 해당 패키지의 실행 Activity 호출
     *   - http / https  : 외부 브라우저로 열기
     *   - 그 외         : 로그만 남기고 무시
     */
    private void openExitPromoUrl(Map<String, String> params) {
        // The url value arrives percent-encoded and is decoded exactly once below.
        String rawUrl = params.get("url");
        if (rawUrl == null || rawUrl.isEmpty()) {
            CUtils.LOGW(TAG, "[ExitPromo] url 파라미터 없음");
            return;
        }
        String url;
        try {
            // A malformed percent sequence throws IllegalArgumentException, which this catch does
            // not cover; shouldOverrideUrlLoading logs it.
            url = URLDecoder.decode(rawUrl, UTF_8);
        } catch (UnsupportedEncodingException e) {
            CUtils.LOGE(TAG, "[ExitPromo] URL 디코딩 실패: " + e.getMessage());
            return;
        }

        CUtils.LOGD(TAG, "[ExitPromo] openExitPromoUrl: " + url);

        if (url.startsWith("intent://")) {
            try {
                // The parsed intent is used only to read its target package. Its action, data and
                // extras are dropped in favour of that package's launcher intent.
                Intent parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                String pkg = parsed.getPackage();
                Intent actualIntent = null;
                // When the intent URI names no package, both branches below are skipped and
                // nothing is opened or logged.
                if (pkg != null) {
                    // 패키지에 맞는 LAUNCHER 액티비티 조회 → 실제 실행
                    actualIntent = baseMainActivity.getPackageManager().getLaunchIntentForPackage(pkg);
                }
                if (actualIntent != null) {
                    // NEW_TASK starts the other app in its own task rather than on top of this
                    // one.
                    actualIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    baseMainActivity.startActivity(actualIntent);
                } else if (pkg != null) {
                    // 실행할 액티비티 없음 — Play Store 페이지로 폴백
                    String fallback = "https://play.google.com/store/apps/details?id=" + pkg;
                    // For package "com.example.app", this opens the store details page ending in
                    // "?id=com.example.app".
                    Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    baseMainActivity.startActivity(fallbackIntent);
                }
            } catch (Exception e) {
                CUtils.LOGE(TAG, "[ExitPromo] intent:// 실행 실패: " + e.getMessage());
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            openInExternalBrowser(url);
        } else {
            CUtils.LOGW(TAG, "[ExitPromo] 알 수 없는 URL 스킴: " + url);
        }
    }

    /**
     * SGF 파일 저장 요청 처리
     */
    private void solterioSaveSgfToMobile(Map<String, String> params) {
        CUtils.LOGD(TAG, "SGF 저장 요청 처리 시작");

        // The manager calls one of three callbacks. Each maps to a fixed command name that is sent
        // back to the page, so the page always hears an outcome unless the manager itself throws.
        sgfSaveManager.saveSgfFromParams(params, new SgfSaveManager.SgfSaveCallback() {
            @Override
            public void onSaveSuccess(File sgfFile, String filePath) {
                CUtils.LOGD(TAG, "SGF 저장 성공: " + filePath);

                // 웹뷰에 성공 결과 전달
                notifyWebView("SGF_SAVE_SUCCESS", sgfFile.getName(), filePath);
            }

            @Override
            public void onSaveFailure(String errorMsg) {
                CUtils.LOGE(TAG, "SGF 저장 실패: " + errorMsg);

                // 웹뷰에 실패 결과 전달
                notifyWebView("SGF_SAVE_FAILURE", errorMsg);
            }

            @Override
            public void onPermissionRequired() {
                CUtils.ShowToast("저장소 권한이 필요합니다. 권한을 허용해주세요.");

                // 웹뷰에 권한 요청 상태 전달
                notifyWebView("SGF_PERMISSION_REQUESTED");
            }
        });
    }

    /**
     * SGF 파일 열기 요청 처리
     * URL 형식: solterio://open_sgf_from_mobile
     */
    private void solterioOpenSgfFromMobile(Map<String, String> params) {
        CUtils.LOGD(TAG, "SGF 파일 선택기 실행");
        // Parameters are ignored; this only asks the activity to show its file picker.
        baseMainActivity.showSgfFilePicker();
    }

    /**
     * 스크린샷 저장 요청 처리
     */
    private void solterioSaveImgDataToMobile(Map<String, String> params) {
        CUtils.LOGD(TAG, "스크린샷 저장 요청 처리 시작");

        // 매니저가 초기화되지 않은 경우에도 웹페이지가 응답을 받도록 실패를 회신
        if (imgDataSaveManager == null) {
            CUtils.LOGE(TAG, "ScreenshotSaveManager가 초기화되지 않았습니다.");
            notifyWebView("SCREENSHOT_SAVE_FAILURE", "스크린샷 매니저 초기화 오류");
            return;
        }

        // Follows the same three-callback pattern as the SGF save, with screenshot-specific
        // command names.
        imgDataSaveManager.saveScreenshotFromParams(params, new ImgDataSaveManager.ScreenshotSaveCallback() {
            @Override
            public void onSaveSuccess(File file, String filePath) {
                CUtils.LOGD(TAG, "스크린샷 저장 성공: " + filePath);

                // 웹뷰에 성공 결과 전달
                notifyWebView("SCREENSHOT_SAVE_SUCCESS", file.getName(), filePath);
            }

            @Override
            public void onSaveFailure(String errorMsg) {
                CUtils.LOGE(TAG, "스크린샷 저장 실패: " + errorMsg);

                // 웹뷰에 실패 결과 전달
                notifyWebView("SCREENSHOT_SAVE_FAILURE", errorMsg);
            }

            @Override
            public void onPermissionRequired() {
                CUtils.ShowToast("저장소 권한이 필요합니다. 권한을 허용해주세요.");

                // 웹뷰에 권한 요청 상태 전달
                notifyWebView("SCREENSHOT_PERMISSION_REQUESTED");
            }
        });
    }

    /**
     * 게임 상태 전송 처리 (현재는 수신만 하고 처리하지 않음)
     */
    private void solterioGameState(Map<String, String> params) {
        String state = params.getOrDefault("state", DEFAULT_STRING_VALUE);
        CUtils.LOGD(TAG, "GameState 수신 (무시됨): " + state);
    }

    /**
     * 권한 요청 결과 처리
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The same result is forwarded to both managers; the null checks allow either one to be
        // absent.
        if (sgfSaveManager != null) {
            sgfSaveManager.handlePermissionResult(requestCode, permissions, grantResults);
        }
        if (imgDataSaveManager != null) {
            imgDataSaveManager.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 웹뷰에 결과 전달을 위한 헬퍼 메서드
     */
    private void notifyWebView(String command, String... params) {
        try {
            // JavaScript 함수 호출 형태로 파라미터 구성
            StringBuilder paramBuilder = new StringBuilder();
            // Builds a quoted, comma-separated list. For example, ("a.sgf", "/x/a.sgf") becomes
            // 'a.sgf','/x/a.sgf'.
            for (int i = 0; i < params.length; i++) {
                if (i > 0) paramBuilder.append(",'");
                else paramBuilder.append("'");
                
                // 파라미터 값을 JS 문자열 리터럴로 이스케이프
                String param = params[i].replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                paramBuilder.append(param).append("'");
            }

            // With no params, the comma is left out, giving
            // OnRecvFromMobile('SGF_PERMISSION_REQUESTED'). The command text is inserted without
            // escaping, so callers pass fixed names.
            final String js = String.format("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('%s'%s%s)", command,
                paramBuilder.length() > 0 ? "," : "", paramBuilder.toString());

            CUtils.LOGD(TAG, "WebView 알림: " + js);

            // UI 스레드에서 실행
            baseMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The WebView is fetched when the runnable executes, not when it is
                        // posted, so a view that became null in between is caught here.
                        WebView wv = baseMainActivity.getWebView();
                        if (wv != null) {
                            wv.loadUrl(js);
                        } else {
                            CUtils.LOGW(TAG, "WebView가 null이어서 알림을 전달할 수 없습니다.");
                        }
                    } catch (Exception e) {
                        CUtils.LOGE(TAG, "WebView 알림 실행 실패: " + e.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            CUtils.LOGE(TAG, "WebView 알림 생성 실패: " + e.getMessage());
        }
    }

    /**
     * 안전한 URL 디코딩 유틸리티
     */
    private String safeUrlDecode(String value) {
        // Null and empty both map to "" without calling the decoder.
        if (value == null || value.isEmpty()) {
            return DEFAULT_STRING_VALUE;
        }
        
        try {
            // Besides %XX sequences, the decoder turns '+' into a space, e.g. "a%20b+c" becomes "a
            // b c".
            return URLDecoder.decode(value, UTF_8);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            CUtils.LOGE(TAG, "URL decode failed for: " + value + ", " + e.getMessage());
            // A malformed value is reduced to "" rather than passed through half-decoded.
            return DEFAULT_STRING_VALUE;
        }
    }
    
    /**
     * 안전한 문자열 파라미터 추출
     */
    private String getStringParam(Map<String, String> params, String key, String defaultValue) {
        // A null map yields the default, so callers can pass the map without checking it.
        if (params == null) return defaultValue;
        
        String value = params.get(key);
        return value != null ? value : defaultValue;
    }
    
    /**
     * 안전한 문자열 파라미터 추출 (기본값 빈 문자열)
     */
    private String getStringParam(Map<String, String> params, String key) {
        return getStringParam(params, key, DEFAULT_STRING_VALUE);
    }
    
    /**
     * 안전한 정수 파라미터 추출
     */
    private int getIntParam(Map<String, String> params, String key) {
        // A missing key gives "0" and returns 0 silently. A value like "abc" or an overflow like
        // "2147483648" logs a warning and also returns 0.
        String value = getStringParam(params, key, DEFAULT_INT_VALUE);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            CUtils.LOGW(TAG, "Invalid integer parameter: " + key + "=" + value);
            return DEFAULT_INT;
        }
    }
    
    /**
     * 안전한 불린 파라미터 추출
     */
    private boolean getBooleanParam(Map<String, String> params, String key) {
        // The default is the text "false", which is not truthy, so a missing key returns false.
        String value = getStringParam(params, key, String.valueOf(DEFAULT_BOOLEAN));
        return BOOLEAN_TRUE.equals(value) || BOOLEAN_TRUE_TEXT.equalsIgnoreCase(value);
    }
    
    /**
     * 안전한 문자열 리소스 가져오기
     */
    private String getString(int resourceId) {
        // If resource lookup throws, the literal "Error" is returned, so a toast still shows text.
        try {
            return baseMainActivity.getString(resourceId);
        } catch (Exception e) {
            CUtils.LOGE(TAG, "Failed to get string resource: " + resourceId);
            return "Error";
        }
    }
    
    // ===============================================
    // 개별 프로토콜 핸들러 메서드들
    // ===============================================
    
    private void solterioPip(Map<String, String> params) {
        // Stores the raw value, or "" when it is absent. Login later writes the same preference
        // key.
        CUtils.SetPrefString("SOLTERIO_PIP", getStringParam(params, "pip"));
    }
    
    private void solterioPopOpenBrowser(Map<String, String> params) {
        // Nothing happens when the decoded URL is empty or fails to decode.
        String url = safeUrlDecode(getStringParam(params, "url"));
        if (!url.isEmpty()) {
            openInExternalBrowser(url);
        }
    }
    
    private void solterioReqShowIntersAd(Map<String, String> params) {
        baseMainActivity.OnShowIntersAD();
    }
    
    private void solterioReqShowStepRewardAd(Map<String, String> params) {
        // The step is passed on as text, defaulting to "0", with no numeric check here.
        String step = getStringParam(params, "step", "0");
        baseMainActivity.OnShowStepRewardAD(step);
    }
    
    private void solterioReqShowRewardAd(Map<String, String> params) {
        String sType = getStringParam(params, "sType", "0");
        baseMainActivity.OnShowRewardAD(sType);
    }
    
    private void solterioWebUrl(Map<String, String> params) {
        // A missing or non-numeric idx becomes 0.
        int index = getIntParam(params, "idx");
        String url = safeUrlDecode(getStringParam(params, "url"));
        
        if (!url.isEmpty()) {
            openActivityWebview(index, url);
        } else {
            CUtils.ShowToast(getString(R.string.error_invalid_url_parameter));
        }
    }
    
    private void solterioMyLog(Map<String, String> params) {
        String msg = getStringParam(params, "msg");
        // Unlike solterioLog, the message is logged without URL decoding.
        CUtils.LOGD(TAG, WEBAPP_LOG_PREFIX + msg);
    }
    
    private void solterioLog(Map<String, String> params) {
        // The decoded data goes to analytics, or "" when it is absent or malformed.
        String log = safeUrlDecode(getStringParam(params, "data"));
        baseMainActivity.OnAnalytics(log);
    }
    
    private void solterioShowVersion(Map<String, String> params) {
        // A null default tells "absent" apart from "empty": an absent value is left out, while an
        // empty one prints its label with nothing after it.
        String pres = getStringParam(params, "pres", null);
        String mres = getStringParam(params, "mres", null);
        
        StringBuilder msg = buildVersionMessage(pres, mres);
        CUtils.ShowToastLong(msg.toString());
    }
    
    /**
     * 버전 정보 메시지 구성
     */
    private StringBuilder buildVersionMessage(String pres, String mres) {
        // For example, with an empty store label, app version "1.2.3", web version 45 and file
        // version "7", the message is "AppVer : 1.2.3\n WebVer : 45\n FileVer : 7", followed by
        // any pres/mres/platform lines.
        int webVersion = CUtils.GetPrefInt("WEB_VERSION");
        String stCode = Constants.getStoreCodeLabel();
        // A non-empty store label is put in front of the app version with one space between them.
        String tag = stCode.isEmpty() ? "" : stCode + " ";
        
        StringBuilder msg = new StringBuilder();
        msg.append(String.format(Locale.getDefault(), VERSION_MSG_FORMAT,
            tag + CUtils.GetAppVersion(),
            webVersion,
            Constants.GetFileVersion()));
        
        if (pres != null) {
            msg.append("\n pres : ").append(pres);
        }
        if (mres != null) {
            msg.append("\n mres : ").append(mres);
        }
        appendPlatformInfo(msg);
        
        return msg;
    }

    /**
     * 설치한 중국 스토어 정보 추가
     */
    private void appendPlatformInfo(StringBuilder msg) {
        // The first matching check wins, so at most one platform line is appended.
        if (Constants.IsBaidu()) {
            msg.append("\n (").append(Constants.ZHCN_BAIDU).append(")");
        } else if (Constants.Is360()) {
            msg.append("\n (").append(Constants.ZHCN_360).append(")");
        } else if (Constants.IsTencent()) {
            msg.append("\n Tencent");
        }
    }
    
    /**
     * SNS 공유 처리
     */
    private void solterioSnsShare(Map<String, String> params) {
        // Always returns a filled holder. Missing fields are "", never null.
        SnsShareData shareData = extractSnsShareData(params);
        
        try {
            executeSnsShare(shareData);
            // Analytics is recorded only if the share call did not throw. An unknown type does not
            // throw, so it is still recorded under the unknown entry.
            logSnsShare(shareData.snsType);
        } catch (Exception e) {
            CUtils.LOGE(TAG, "SNS share failed: " + e.getMessage());
            CUtils.ShowToast(getString(R.string.sns_share_failed));
        }
        
        // The dialog is closed whether the share succeeded or failed.
        if (mParent != null) {
            mParent.CloseDialog();
        }
    }
    
    /**
     * SNS 공유 데이터 추출
     */
    private SnsShareData extractSnsShareData(Map<String, String> params) {
        SnsShareData data = new SnsShareData();
        data.snsType = getStringParam(params, "w");
        data.title = getStringParam(params, "t");
        data.imgSrc = getStringParam(params, "u");
        data.desc = getStringParam(params, "d");
        data.pcLink = getStringParam(params, "pl");
        data.mobileLink = getStringParam(params, "ml");
        data.subtype = getStringParam(params, "st");
        
        // 카카오톡의 경우 URL 디코딩
        if (SNS_KAKAO.equals(data.snsType)) {
            // Only this provider's fields are URL-decoded. Other providers get the values as
            // parsed. snsType itself is never decoded.
            data.title = safeUrlDecode(data.title);
            data.desc = safeUrlDecode(data.desc);
            data.imgSrc = safeUrlDecode(data.imgSrc);
            data.pcLink = safeUrlDecode(data.pcLink);
            data.mobileLink = safeUrlDecode(data.mobileLink);
            data.subtype = safeUrlDecode(data.subtype);
        }
        
        return data;
    }
    
    /**
     * SNS 공유 데이터 클래스
     */
    private static class SnsShareData {
        /**
         * The defaults mean an executor never sees a null field even if a field is not assigned.
         */
        String snsType = DEFAULT_STRING_VALUE;
        String title = DEFAULT_STRING_VALUE;
        String imgSrc = DEFAULT_STRING_VALUE;
        String desc = DEFAULT_STRING_VALUE;
        String pcLink = DEFAULT_STRING_VALUE;
        String mobileLink = DEFAULT_STRING_VALUE;
        String subtype = DEFAULT_STRING_VALUE;
    }
    
    /**
     * SNS 공유 실행 - 함수형 인터페이스 사용
     */
    private void executeSnsShare(SnsShareData data) {
        SnsShareExecutor executor = getSnsShareExecutor(data.snsType);
        executor.execute(data);
    }
    
    /**
     * SNS 타입별 공유 실행자 반환
     */
    private SnsShareExecutor getSnsShareExecutor(String snsType) {
        // snsType comes from getStringParam with a "" default, so it is never null and the switch
        // cannot throw; "" goes to the default case.
        switch (snsType) {
            case SNS_TWITTER:
                // This provider uses only the title and the mobile link.
                return data -> baseMainActivity.TwitterShare(data.title, data.mobileLink);
            case SNS_WECHAT:
                return data -> baseMainActivity.WechatShare(data.title, data.imgSrc, data.desc, 
                                                          data.pcLink, data.mobileLink, data.subtype);
            case SNS_KAKAO:
                return data -> baseMainActivity.KakaoLink(data.title, data.imgSrc, data.desc, 
                                                        data.pcLink, data.mobileLink, data.subtype);
            case SNS_FACEBOOK:
                // This provider receives no subtype.
                return data -> baseMainActivity.FacebookShare(data.title, data.imgSrc, data.desc, 
                                                           data.pcLink, data.mobileLink);
            default:
                // An unknown type only logs a warning and does not throw.
                return data -> CUtils.LOGW(TAG, "Unknown SNS type: " + data.snsType);
        }
    }
    
    /**
     * SNS 공유 로그 기록
     */
    private void logSnsShare(String snsType) {
        // The lookup map is rebuilt on every call; a key that is not in it falls back to the
        // unknown label.
        Map<String, String> snsLogMap = new HashMap<>();
        snsLogMap.put(SNS_KAKAO, "기보공유,카카오톡");
        snsLogMap.put(SNS_TWITTER, "기보공유,트위터");
        snsLogMap.put(SNS_FACEBOOK, "기보공유,페이스북");
        snsLogMap.put(SNS_WECHAT, "기보공유,위챗");
        
        String logKey = snsLogMap.containsKey(snsType) ?
            snsLogMap.get(snsType) : "기보공유,알수없음";
        baseMainActivity.OnAnalytics(logKey);
    }
    
    /**
     * SNS 공유자 함수형 인터페이스
     */
    @FunctionalInterface
    private interface SnsShareExecutor {
        void execute(SnsShareData data);
    }
    
    private void solterioLoginTry(Map<String, String> params) {
        // Clears the stored provider, id and password before a new attempt, so stale values are
        // not reused if the attempt fails.
        CUtils.SetPrefInt("SNS_LOGIN", 0);
        CUtils.SetPrefString("SOLTERIO_ID", DEFAULT_STRING_VALUE);
        CUtils.SetPrefString("SOLTERIO_PW", DEFAULT_STRING_VALUE);
    }
    
    private void solterioReadyLogin(Map<String, String> params) {
        CUtils.LOGD(TAG, "solterio://ReadyLogin");

        // shouldOverrideUrlLoading runs on the UI thread, so loadUrl can be called directly here
        // without runOnUiThread.
        if (baseMainActivity.getWebView() != null) {
            int appVersion = CUtils.GetPrefInt("APP_VERSION");
            // The int preference fills the %s slot. For example, 123 gives
            // ...('CMD_AOS_VERSION','123').
            String javaScript = String.format(Locale.getDefault(), JAVASCRIPT_FORMAT, appVersion);
            baseMainActivity.getWebView().loadUrl(javaScript);
        }

        // 웹 준비 완료 시점에 대기 중인 SGF 파일 처리
        baseMainActivity.processPendingSgfFile();

        // 로그인 약관 동의 상태를 웹에 전달
        notifyPrivacyAgreedState();

        // 콜드 스타트 동의가 필요한데 동의 기록이 없으면 직접 로그인만 허용
        if (Constants.requiresColdStartConsent() && !isLoginTermsAgreed()) {
            // The version is sent, any pending SGF is handled and the consent state is pushed
            // before this point, so the page knows the state before auto-login starts. Without
            // recorded consent, only direct login is attempted when cold-start consent is
            // required.
            baseMainActivity.AutoLoginDirectOnly();
        } else {
            baseMainActivity.AutoLogin();
        }
    }

    /**
     * 로그인 약관 동의 여부 조회
     */
    private boolean isLoginTermsAgreed() {
        // This is the same preference file and key that solterioSetPrivacyAgreed writes; it
        // defaults to false when never set.
        return baseMainActivity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getBoolean("login_terms_agreed", false);
    }

    /**
     * 로그인 약관 동의 상태를 JS 측에 통보
     */
    private void notifyPrivacyAgreedState() {
        boolean agreed = baseMainActivity.getSharedPreferences("app_prefs",
                Context.MODE_PRIVATE).getBoolean("login_terms_agreed", false);
        // Sends the state as "1" or "0" rather than as a boolean literal.
        notifyWebView("CMD_PRIVACY_AGREED", agreed ? "1" : "0");
    }

    /**
     * 로그인 약관 동의 설정
     * URL: solterio://SetPrivacyAgreed?agreed=1 또는 agreed=0
     */
    private void solterioSetPrivacyAgreed(Map<String, String> params) {
        // "1" or "true" stores true; anything else, including a missing value, stores false.
        // apply() writes asynchronously, but the in-memory value is visible to later reads at
        // once.
        boolean agreed = getBooleanParam(params, "agreed");
        baseMainActivity.getSharedPreferences("app_prefs",
                Context.MODE_PRIVATE)
                .edit()
                .putBoolean("login_terms_agreed", agreed)
                .apply();
        CUtils.LOGD(TAG, "Login terms agreed set to: " + agreed);
    }

    private void solterioAppReady(Map<String, String> params) {
        CUtils.LOGD(TAG, "solterio://AppReady");
        // 웹 준비 완료 시 진행 다이얼로그 닫기
        BaseGlobalApplication.AppManager.shared().CloseProgressDialog();
    }
    
    private void solterioExit() {
        // Exits the activity currently tracked by the app manager, which may differ from
        // baseMainActivity.
        CUtils.Exit(BaseGlobalApplication.AppManager.shared().GetActivity());
    }
    
    private void solterioSnsLogin(Map<String, String> params) {
        // A missing w parameter gives "", which selects the warning-only handler.
        String snsType = getStringParam(params, "w");
        SnsLoginHandler loginHandler = getSnsLoginHandler(snsType);
        loginHandler.execute();
    }
    
    /**
     * SNS 로그인 핸들러 반환
     */
    private SnsLoginHandler getSnsLoginHandler(String snsType) {
        switch (snsType) {
            case SNS_GOOGLE:
                // Each case returns a method reference bound to the activity; the sign-in runs
                // only when execute() is called.
                return baseMainActivity::SignInGoogle;
            case SNS_NAVER:
                return baseMainActivity::SignInNaver;
            case SNS_FACEBOOK:
                return baseMainActivity::SignInFB;
            case SNS_WECHAT:
                return baseMainActivity::SignInWeChat;
            case SNS_KAKAO:
                return baseMainActivity::SignInKAKAO;
            default:
                return () -> CUtils.LOGW(TAG, "Unknown SNS provider: " + snsType);
        }
    }
    
    @FunctionalInterface
    private interface SnsLoginHandler {
        void execute();
    }
    
    private void solterioShop(Map<String, String> params) {
        // Guests only see a toast; the shop opens only for signed-in users.
        if (baseMainActivity.OnBillingIsGuest()) {
            CUtils.ShowToast(getString(R.string.msg_not_available_to_guests));
        } else {
            baseMainActivity.OnOpenShopActivity();
        }
    }
    private void memberShop(Map<String, String> params) {
        if (baseMainActivity.OnBillingIsGuest()) {
            CUtils.ShowToast(getString(R.string.msg_not_available_to_guests));
        } else {
            baseMainActivity.OnOpenMemberShopActivity();
        }
    }
    private void solterioBetInfo(Map<String, String> params) {
        // Ignores parameters and always opens the fixed site address.
        openInExternalBrowser(SOLTERIO_WEBSITE);
    }
    
    /**
     * 성공적인 타이겜 로그인 처리
     */
    private void solterioSuccessfulLogin(Map<String, String> params) {
        LoginData loginData = extractLoginData(params);
        // processLoginSteps first clears the level-based banner flag and banner state, then saves
        // user info and starts billing with the values just saved. After that it shows any
        // first-login event, reapplies the banner from removeBannerAd, and calls onLogin last. If
        // a step throws, the later steps are skipped.
        processLoginSteps(loginData);
    }
    
    /**
     * 로그인 진행 단계별 처리
     */
    private void processLoginSteps(LoginData loginData) {
        // 사용자 레벨 기반 베너광고 설정 초기화
        CUtils.SetPrefBoolean("PREF_REMOVE_BANNER_AD_BY_USER_LEVEL", false);
        
        // 베너광고 상태 초기화
        baseMainActivity.OnResetBannerAdState();
        
        // 로그인 데이터 설정 및 저장
        saveUserInfo(loginData);
        
        // 빌링 시스템 설정
        handleBilling(loginData);
        
        // 첫 로그인 이벤트 처리
        handleFirstLoginEvent();
        
        // 사용자 레벨에 따른 베너광고 설정
        handleBannerAdByUserLevel(loginData.removeBannerAd);

        // 로그인 콜백 호출
        baseMainActivity.onLogin();
    }
    
    /**
     * 로그인 데이터 클래스
     */
    private static class LoginData {
        String id = DEFAULT_STRING_VALUE;
        String pw = DEFAULT_STRING_VALUE;
        String svr = DEFAULT_STRING_VALUE;
        /**
         * Parsed with getIntParam, so a missing or non-numeric provider becomes 0; it is stored as
         * SNS_LOGIN.
         */
        int provider = DEFAULT_INT;
        String orgId = DEFAULT_STRING_VALUE;
        String nick = DEFAULT_STRING_VALUE;
        String pip = DEFAULT_STRING_VALUE;
        boolean removeBannerAd = DEFAULT_BOOLEAN;
        String enc_nick = DEFAULT_STRING_VALUE;
    }
    
    /**
     * 로그인 데이터 추출
     */
    private LoginData extractLoginData(Map<String, String> params) {
        LoginData data = new LoginData();
        data.id = getStringParam(params, "id");
        data.pw = getStringParam(params, "pw");
        data.svr = getStringParam(params, "svr");
        data.provider = getIntParam(params, "provider");
        // Only org_id is URL-decoded; the other login fields are used as parsed.
        data.orgId = safeUrlDecode(getStringParam(params, "org_id"));
        data.nick = getStringParam(params, "nick");
        data.pip = getStringParam(params, "pip");
        
        // remove_banner_ad 파라미터 처리 및 로그
        String removeBannerAdParam = getStringParam(params, "remove_banner_ad");
        // The raw text is read separately only so the log can show both the received value and its
        // parsed form.
        data.removeBannerAd = getBooleanParam(params, "remove_banner_ad");
        
        CUtils.LOGD(TAG, "[Banner AD] User: " + data.id + 
            ", remove_banner_ad param: '" + removeBannerAdParam + 
            "', parsed: " + data.removeBannerAd);
        
        data.enc_nick = getStringParam(params, "enc_nick");
        return data;
    }
    
    /**
     * 사용자 정보 저장
     */
    private void saveUserInfo(LoginData loginData) {
        CUtils.SetPrefString("SOLTERIO_ID_ORG", loginData.orgId);
        CUtils.SetPrefString("SOLTERIO_NICK", loginData.nick);
        // The password is written under two keys, this one and SOLTERIO_PW below.
        CUtils.SetPrefString("SOLTERIO_PW2", loginData.pw);
        CUtils.SetPrefString("SOLTERIO_PIP", loginData.pip);
        CUtils.SetPrefString("SOLTERIO_SVR", loginData.svr);
        CUtils.SetPrefInt("SNS_LOGIN", loginData.provider);
        CUtils.SetPrefString("SOLTERIO_ENC_NICK", loginData.enc_nick);

        // The id and password are written after the other profile keys.
        CUtils.SetPrefString("SOLTERIO_ID", loginData.id);
        CUtils.SetPrefString("SOLTERIO_PW", loginData.pw);
    }
    
    /**
     * 빌링 시스템 처리
     */
    private void handleBilling(LoginData loginData) {
        // The user info is set before the purchase query and product list are requested.
        baseMainActivity.OnBillingSetUserInfo(loginData.id, loginData.pw, loginData.orgId);
        baseMainActivity.OnBillingQueryPurchases();
        baseMainActivity.OnSetProductRowDataList();
    }
    
    /**
     * 첫 로그인 이벤트 처리
     */
    private void handleFirstLoginEvent() {
        // A shared static flag: it is set to 1 on the first login handled in this process, so
        // later logins skip the event popup.
        if (ConstantsPop.EVENT_SHOW.intValue() == 0) {
            ConstantsPop.EVENT_SHOW = 1;
            
            if (ConstantsPop.EVENT_POP_ON) {
                // Throws NumberFormatException if the time string is not numeric. That escapes
                // processLoginSteps, so the banner and onLogin steps do not run, and
                // shouldOverrideUrlLoading logs the error.
                long current = Long.parseLong(CUtils.GetTimeStringForOurWebServer());
                
                // Both ends of the window are inclusive, so a time equal to the start or end still
                // opens the event.
                if (current >= ConstantsPop.EVENT_POP_STIME && current <= ConstantsPop.EVENT_POP_ETIME) {
                    baseMainActivity.OpenEventActivity(0, ConstantsPop.EVENT_POP_URL, "", "", "");
                }
            }
        }
    }
    
    /**
     * 사용자 레벨에 따른 베너광고 설정 처리
     */
    private void handleBannerAdByUserLevel(boolean removeBannerAd) {
        CUtils.LOGD(TAG, "[Banner AD] handleBannerAdByUserLevel - removeBannerAd: " + removeBannerAd);
        
        // 사용자 레벨에 따른 베너광고 설정 저장
        CUtils.SetPrefBoolean("PREF_REMOVE_BANNER_AD_BY_USER_LEVEL", removeBannerAd);
        
        // 사용자 레벨에 따른 베너광고 표시/숨김 (즉시 UI 업데이트)
        if (removeBannerAd) {
            CUtils.LOGD(TAG, "[Banner AD] Hiding banner ad (paid user)");
            baseMainActivity.OnHideBannerAdView();
        } else {
            CUtils.LOGD(TAG, "[Banner AD] Showing banner ad (free user)");
            baseMainActivity.OnShowBannerAdView();
        }
    }
    
    /**
     * 웹뷰 액티비티 열기
     */
    private void openActivityWebview(int idx, String url) {
        Intent intent = new Intent(baseMainActivity, ActivityWebview.class);
        // NO_USER_ACTION tells the system the switch is not user-initiated, so the current
        // activity does not receive onUserLeaveHint.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("idx", idx);
        intent.putExtra("url", url);
        baseMainActivity.startActivity(intent);
    }
    
    /**
     * 베너광고 표시 처리
     */
    private void solterioShowBannerAd(Map<String, String> params) {
        baseMainActivity.OnShowBannerAdView();
    }
    
    /**
     * 베너광고 숨김 처리
     */
    private void solterioHideBannerAd(Map<String, String> params) {
        baseMainActivity.OnHideBannerAdView();
    }
    
    /**
     * 카메라 액티비티 열기
     */
    private void solterioCamera(Map<String, String> params) {
        CUtils.LOGD(TAG, "solterio://camera");

        CameraAnalysisData cameraData = extractCameraData(params);
        
        CUtils.LOGD(TAG, String.format(Locale.getDefault(), CAMERA_LOG_FORMAT,
            cameraData.remainCnt, cameraData.totalCnt, cameraData.displayCnt));
        
        // The values arrive already defaulted: 0, 0 and false when the parameters are missing.
        baseMainActivity.OnOpenCameraActivity(cameraData.remainCnt,
                cameraData.totalCnt, cameraData.displayCnt);
    }
    
    /**
     * 카메라 분석 데이터 클래스
     */
    private static class CameraAnalysisData {
        int remainCnt = DEFAULT_INT;
        int totalCnt = DEFAULT_INT;
        boolean displayCnt = DEFAULT_BOOLEAN;
    }
    
    /**
     * 카메라 분석 데이터 추출
     */
    private CameraAnalysisData extractCameraData(Map<String, String> params) {
        CameraAnalysisData data = new CameraAnalysisData();
        // A null or empty map leaves every field at its default; getIntParam and getBooleanParam
        // would give the same defaults for missing keys.
        if (params != null && !params.isEmpty()) {
            data.remainCnt = getIntParam(params, "camera_analysis_remain_cnt");
            data.totalCnt = getIntParam(params, "camera_analysis_total_cnt");
            data.displayCnt = getBooleanParam(params, "display_camera_analysis_cnt");
        }
        return data;
    }
    
    /**
     * 카메라 테스트
     */
    private void solterioCameraTest(Map<String, String> params) {
        // Only logs; the camera is not opened.
        CUtils.LOGD(TAG, "solterio://camera_test");
    }

    // =====================================================================
    // 포인트샵 프로토콜 (PointShop)
    // =====================================================================

    /**
     * PointShopItems: items(JSON) + point 전달
     */
    private void pointShopItems(Map<String, String> params) {
        // The items JSON is decoded, and becomes "" if it is missing or malformed.
        String itemsJson = safeUrlDecode(getStringParam(params, "items"));
        long point = 0;
        // point is parsed as a long, so values above the int range survive. An invalid value
        // silently becomes 0, with no warning unlike getIntParam.
        try { point = Long.parseLong(getStringParam(params, "point", "0")); } catch (NumberFormatException ignored) {}
        CUtils.LOGD(TAG, "pointShopItems: point=" + point);
        PointShopProtocol.notifyItems(itemsJson, point);
    }

    /**
     * PointShopBuyResult: 구매 결과 수신
     */
    private void pointShopBuyResult(Map<String, String> params) {
        // A missing or non-numeric error code becomes 0.
        int error = getIntParam(params, "error");
        long point = 0;
        try { point = Long.parseLong(getStringParam(params, "point", "0")); } catch (NumberFormatException ignored) {}
        CUtils.LOGD(TAG, "pointShopBuyResult: error=" + error + ", point=" + point);
        PointShopProtocol.notifyBuyResult(error, point);
    }
}
