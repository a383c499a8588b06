/*
 * Routes navigation requests from a WebView to app features. The part of each URL before the first
 * '?' is looked up in a handler map filled once in the constructor; a match receives the parsed
 * query parameters, an unmatched URL containing the custom scheme is only logged, and any other
 * URL opens in an external browser. Handlers read parameters through typed getters with fixed
 * defaults, then call the main activity, preferences or the two save managers. Save results return
 * to the page as a JavaScript URL loaded on the UI thread. Login runs a fixed sequence: reset
 * banner state, store user info, set up billing, show a one-time event, then set banner
 * visibility.
 */
package com.dalvetra.commonlibrary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.dalvetra.commonlibrary.BaseGlobalApplication.AppManager;
import com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity;
import com.dalvetra.commonlibrary.activity.ActivityWebview;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.constants.ConstantsPop;
import com.dalvetra.commonlibrary.storage.ImgDataSaveManager;
import com.dalvetra.commonlibrary.storage.SgfSaveManager;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.webview.MyWebViewClient;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Solterio 전용 WebView Client
 *
 * Solterio WebView에서 사용되는 다양한 프로토콜('solterio://')을 처리하는 역할 수행
 *
 * 주요 기능별 메서드 분류:
 * - 프로토콜 핸들러: initializeUrlHandlers(), handleSolterioProtocol()
 * - 인증/로그인: solterioReadyLogin(), solterioSuccessfulLogin(), solterioLoginTry()
 * - SNS 연동: solterioSnsLogin(), solterioSnsShare()
 * - 광고 관리: solterioShowBannerAd(), solterioHideBannerAd(), handleBannerAdByUserLevel()
 * - 파일 저장: solterioSaveSgfToMobile(), solterioSaveImgDataToMobile()
 * - 카메라: solterioCamera(), solterioCameraTest()
 * - 시스템 기능: solterioShowVersion(), solterioLog(), solterioAppReady()
 */
public class BaseWVClient extends MyWebViewClient {

	// ----- Constants -----
	private static final String TAG = "[WebSolterio] " + BaseWVClient.class.getSimpleName();

	// URL Protocol Constants
	private static final String JAVASCRIPT_FORMAT = "javascript:G_VAR.MAIN_APP.OnRecvFromMobile('CMD_AOS_VERSION','%s')";

	// Version Information Format
	private static final String VERSION_MSG_FORMAT = "AppVer : %s\n WebVer : %d\n FileVer : %s";

	// Camera Log Format
	private static final String CAMERA_LOG_FORMAT = "(remain:%d/total:%d) display:%s";

	// Log Constants
	private static final String WEBAPP_LOG_PREFIX = "###### Log from WebApp : ";

	// SNS Types
	private static final String SNS_GOOGLE = "google";
	/**
	 * The SNS login and share switches match these values exactly, case included, against the "w"
	 * parameter. Naver and Google have only login handlers; Twitter has only a share handler.
	 */
	private static final String SNS_NAVER = "naver";
	private static final String SNS_TWITTER = "twitter";
	private static final String SNS_KAKAO = "kakao";
	private static final String SNS_WECHAT = "wechat";
	private static final String SNS_FACEBOOK = "facebook";

   // Website URL Constants
   private static final String SOLTERIO_WEBSITE = "http://www.baduk-portal.example";
   /**
    * Charset name handed to URLDecoder in safeUrlDecode.
    */
   private static final String UTF_8 = "UTF-8";

	// Default Values
	private static final String DEFAULT_STRING_VALUE = "";
	/**
	 * getIntParam uses this string as its fallback, so a missing key parses cleanly to 0 and logs
	 * no warning.
	 */
	private static final String DEFAULT_INT_VALUE = "0";
	private static final int DEFAULT_INT = 0;
	private static final boolean DEFAULT_BOOLEAN = false;

	// Boolean Values (JavaScript compatibility)
	private static final String BOOLEAN_TRUE = "1";
	/**
	 * getBooleanParam treats "1", or "true" in any letter case, as true. Anything else, such as
	 * "yes", "0" or a missing key, is false.
	 */
	private static final String BOOLEAN_TRUE_TEXT = "true";

	// ----- Fields -----
	private final BaseMainActivity baseMainActivity;
	/**
	 * May be null; it is only used to close a dialog after an SNS share.
	 */
	private final BaseWebChromeClient mParent;
	/**
	 * Both managers come from the activity in the constructor. imgDataSaveManager is null-checked
	 * before a save, and both are null-checked before permission results are passed on.
	 */
	private final SgfSaveManager sgfSaveManager;
	private final ImgDataSaveManager imgDataSaveManager;

	// ----- Data Classes for Parameter Encapsulation -----

	/**
	 * Login-related data container
	 */
	private static class LoginData {
		/**
		 * extractLoginData overwrites every field from the login URL's query. In saveUserInfo, a
		 * provider of 0 decides whether id and pw are kept under SOLTERIO_ID and SOLTERIO_PW.
		 */
		String id = DEFAULT_STRING_VALUE;
		String pw = DEFAULT_STRING_VALUE;
		String svr = DEFAULT_STRING_VALUE;
		int provider = DEFAULT_INT;
		String orgId = DEFAULT_STRING_VALUE;
		String nick = DEFAULT_STRING_VALUE;
		String pip = DEFAULT_STRING_VALUE;
		boolean removeBannerAd = DEFAULT_BOOLEAN;
		String enc_nick = DEFAULT_STRING_VALUE;
	}

	/**
	 * SNS share data container
	 */
	private static class SnsShareData {
		/**
		 * Filled from the short keys w, t, u, d, pl, ml and st. Only the Kakao type gets its
		 * values URL-decoded.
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
	 * Camera analysis data container
	 */
	private static class CameraAnalysisData {
		/**
		 * Keeps zeros and false when the camera URL has no query parameters.
		 */
		int remainCnt = DEFAULT_INT;
		int totalCnt = DEFAULT_INT;
		boolean displayCnt = DEFAULT_BOOLEAN;
	}

	// ----- Functional Interfaces -----

	/**
	 * URL handler interface
	 */
	@FunctionalInterface
	private interface UrlHandler {
		/**
		 * handleSolterioProtocol always passes a map to this, which is empty when the URL has no
		 * query.
		 */
		void handle(Map<String, String> params);
	}

	/**
	 * SNS login handler interface
	 */
	@FunctionalInterface
	private interface SnsLoginHandler {
		void execute();
	}

	/**
	 * SNS share executor interface
	 */
	@FunctionalInterface
	private interface SnsShareExecutor {
		void execute(SnsShareData data);
	}

	// ----- URL Handler Map for Protocol Dispatching -----
	private final Map<String, UrlHandler> urlHandlers = new HashMap<>();

	/**
	 * baseMainActivity must be non-null, because its manager getters are called here before any
	 * handler exists.
	 */
	public BaseWVClient(BaseMainActivity baseMainActivity, Context context, BaseWebChromeClient parent) {
		super(context);
		this.baseMainActivity = baseMainActivity;
		this.mParent = parent;

		// 매니저 초기화
		this.sgfSaveManager = baseMainActivity.getSgfSaveManager();
		this.imgDataSaveManager = baseMainActivity.getImgDataSaveManager();

		initializeUrlHandlers();
	}

	/**
	 * Initialize URL protocol handlers map
	 */
	private void initializeUrlHandlers() {
		// Authentication & Login
		urlHandlers.put("solterio://ReadyLogin", this::solterioReadyLogin);
		urlHandlers.put("solterio://SolterioLoginTry", this::solterioLoginTry);
		urlHandlers.put("solterio://SolterioLogin", this::solterioSuccessfulLogin);

		// SNS Integration
		urlHandlers.put("solterio://SNSLogin", this::solterioSnsLogin);
		urlHandlers.put("solterio://SNSShare", this::solterioSnsShare);

		// Navigation & App Control
		urlHandlers.put("solterio://bet_info", this::solterioBetInfo);
		urlHandlers.put("solterio://tgmall", this::solterioShop);
		// Exit ignores its parameters, so a lambda adapts the no-argument method to UrlHandler.
		urlHandlers.put("solterio://Exit", params -> solterioExit());
		urlHandlers.put("solterio://AppReady", this::solterioAppReady);

		// System Features
		urlHandlers.put("solterio://ShowVersion", this::solterioShowVersion);
		urlHandlers.put("solterio://SolterioLog", this::solterioLog);
		urlHandlers.put("solterio://SolterioMyLog", this::solterioMyLog);
		urlHandlers.put("solterio://SolterioWebURL", this::solterioWebUrl);

		// Advertisement
		urlHandlers.put("solterio://ReqShowRewardAD", this::solterioReqShowRewardAd);
		urlHandlers.put("solterio://ReqShowStepRewardAD", this::solterioReqShowStepRewardAd);
		urlHandlers.put("solterio://ReqShowIntersAD", this::solterioReqShowIntersAd);
		urlHandlers.put("solterio://popOpenBrowser", this::solterioPopOpenBrowser);

		// Picture-in-Picture
		urlHandlers.put("solterio://SolterioPIP", this::solterioPip);

		// Banner Ads
		urlHandlers.put("solterio://showBannderAd", this::solterioShowBannerAd);
		urlHandlers.put("solterio://hideBannderAd", this::solterioHideBannerAd);

		// Camera Analysis
		urlHandlers.put("solterio://camera", this::solterioCamera);
		// Registered so the test URL is consumed and logged rather than reported as an unknown
		// protocol.
		urlHandlers.put("solterio://camera_test", this::solterioCameraTest);

		// SGF / 이미지 저장 프로토콜
		urlHandlers.put("solterio://save_sgf_to_mobile", this::solterioSaveSgfToMobile);
		// Both save handlers hand the whole parameter map to a manager and report the outcome to
		// the page through callbacks.
		urlHandlers.put("solterio://save_img_data_to_mobile", this::solterioSaveImgDataToMobile);
	}

	/**
	 * URL loading handler; errors are logged and the URL is always consumed
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// The base client gets the first chance; if it consumes the URL, no protocol handling
		// happens here.
		if (super.shouldOverrideUrlLoading(webView, url))
			return true;

		// Every path from here returns true, so the WebView never navigates to a URL that reaches
		// this point. Any exception thrown by a handler is logged instead of propagating to the
		// WebView.
		try {
			handleSolterioProtocol(url);
			return true;
		} catch (Exception e) {
			CUtils.LOGE(TAG, "Error handling URL: " + url + ", " + e.getMessage());
			return true;
		}
	}

	/**
	 * Handle 'solterio://' protocol URLs
	 */
	private void handleSolterioProtocol(String url) {
		String[] urlParts = url.split("\\?", 2);
		String baseUrl = urlParts[0];

		UrlHandler handler = urlHandlers.get(baseUrl);
		if (handler != null) {
			// A URL with no query still gets an empty map, so handlers never receive null.
			Map<String, String> params = urlParts.length > 1 ? parseUrlParams(urlParts[1]) : new HashMap<>();
			handler.handle(params);
		} else {
			handleUnknownProtocol(url, baseUrl);
		}
	}

	/**
	 * Handle unknown or external protocols
	 */
	private void handleUnknownProtocol(String url, String baseUrl) {
		// This checks contains, not startsWith. Any URL with the scheme text anywhere, even inside
		// an http query, is logged and dropped instead of opened.
		if (url.contains("solterio://")) {
			CUtils.LOGW(TAG, "Unknown Solterio protocol: " + baseUrl);
		} else {
			// Everything else, such as http or https links, goes to whatever activity handles
			// ACTION_VIEW.
			openInExternalBrowser(url);
		}
	}

	/**
	 * Parse URL parameters safely
	 */
	private Map<String, String> parseUrlParams(String paramString) {
		return (paramString != null && !paramString.trim().isEmpty()) ? CUtils.Parsing(paramString) : new HashMap<>();
	}

	/**
	 * Open URL in external browser
	 */
	private void openInExternalBrowser(String url) {
		// startActivity throws if no installed app can handle the intent; that case is only
		// logged.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			baseMainActivity.startActivity(intent);
		} catch (Exception e) {
			CUtils.LOGE(TAG, "Failed to open URL in external browser: " + url + ", " + e.getMessage());
		}
	}

	// ----- SGF 저장 관련 메서드 -----
	/**
	 * 프로토콜을 통해 모바일에 SGF 파일 저장
	 */
	private void solterioSaveSgfToMobile(Map<String, String> params) {
		CUtils.LOGD(TAG, "SGF 저장 요청 처리 시작");

		// The manager reports one of three outcomes. Success sends SGF_SAVE_SUCCESS with the file
		// name and path, failure sends SGF_SAVE_FAILURE with the error text, and a permission need
		// sends SGF_PERMISSION_REQUESTED with no arguments.
		sgfSaveManager.saveSgfFromParams(params, new SgfSaveManager.SgfSaveCallback() {
			@Override
			public void onSaveSuccess(File file, String filePath) {
				CUtils.LOGD(TAG, "SGF 저장 성공: " + filePath);

				// 성공 메시지와 함께 WebView에 알림
				notifyWebView("SGF_SAVE_SUCCESS", file.getName(), filePath);
			}

			@Override
			public void onSaveFailure(String error) {
				CUtils.LOGE(TAG, "SGF 저장 실패: " + error);

				// 실패 메시지와 함께 WebView에 알림
				notifyWebView("SGF_SAVE_FAILURE", error);
			}

			@Override
			public void onPermissionRequired() {
				CUtils.ShowToast("저장소 권한이 필요합니다. 권한을 허용해주세요.");
				notifyWebView("SGF_PERMISSION_REQUESTED");
			}
		});
	}

	/**
	 * 스크린샷 저장 프로토콜 처리
	 */
	private void solterioSaveImgDataToMobile(Map<String, String> params) {
		CUtils.LOGD(TAG, "스크린샷 저장 요청 처리 시작");

		// Without a manager, the page still gets a failure notification, so it is not left waiting
		// for a result.
		if (imgDataSaveManager == null) {
			CUtils.LOGE(TAG, "ScreenshotSaveManager가 초기화되지 않았습니다.");
			notifyWebView("SCREENSHOT_SAVE_FAILURE", "스크린샷 매니저 초기화 오류");
			return;
		}

		imgDataSaveManager.saveScreenshotFromParams(params, new ImgDataSaveManager.ScreenshotSaveCallback() {
			@Override
			public void onSaveSuccess(File file, String filePath) {
				CUtils.LOGD(TAG, "스크린샷 저장 성공: " + filePath);
				notifyWebView("SCREENSHOT_SAVE_SUCCESS", file.getName(), filePath);
			}

			@Override
			public void onSaveFailure(String error) {
				CUtils.LOGE(TAG, "스크린샷 저장 실패: " + error);
				notifyWebView("SCREENSHOT_SAVE_FAILURE", error);
			}

			@Override
			public void onPermissionRequired() {
				CUtils.ShowToast("저장소 권한이 필요합니다. 권한을 허용해주세요.");
				notifyWebView("SCREENSHOT_PERMISSION_REQUESTED");
			}
		});
	}

	/**
	 * 권한 요청 결과 처리
	 */
	public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each manager receives every result unchanged; this method does no filtering by
		// requestCode.
		if (sgfSaveManager != null) {
			sgfSaveManager.handlePermissionResult(requestCode, permissions, grantResults);
		}
		if (imgDataSaveManager != null) {
			imgDataSaveManager.handlePermissionResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * WebView에 결과 알림 (안전한 실행)
	 */
	private void notifyWebView(String command, String... params) {
		try {
			StringBuilder paramBuilder = new StringBuilder();
			// Each argument is single-quoted and joined with commas. Backslashes are escaped first
			// so the backslashes added for quotes and line breaks are not doubled again; for
			// example it's becomes it\'s. A null element throws inside replace, the outer catch
			// logs it, and nothing is sent.
			for (int i = 0; i < params.length; i++) {
				if (i > 0)
					paramBuilder.append(",'");
				else
					paramBuilder.append("'");

				// JavaScript 문자열 이스케이프 처리
				String escapedParam = params[i].replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");
				paramBuilder.append(escapedParam);
				paramBuilder.append("'");
			}

			// For ("SGF_SAVE_SUCCESS", "a.sgf", "/x/a.sgf") this builds
			// javascript:G_VAR.MAIN_APP.OnRecvFromMobile('SGF_SAVE_SUCCESS','a.sgf','/x/a.sgf').
			// With no arguments, the extra comma is left out, giving
			// OnRecvFromMobile('SGF_PERMISSION_REQUESTED').
			String javascript = String.format("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('%s'%s%s)", command,
					paramBuilder.length() > 0 ? "," : "", paramBuilder.toString());

			CUtils.LOGD(TAG, "WebView 알림: " + javascript);

			// UI 스레드에서 안전하게 실행
			baseMainActivity.runOnUiThread(() -> {
				try {
					// The WebView is looked up when the posted task runs, not when it is queued,
					// because it may have gone by then. Posting to the UI thread lets save
					// callbacks arrive from any thread, since WebView calls must happen on the UI
					// thread.
					if (baseMainActivity.getWebView() != null) {
						baseMainActivity.getWebView().loadUrl(javascript);
					} else {
						CUtils.LOGW(TAG, "WebView가 null이어서 알림을 전달할 수 없습니다.");
					}
				} catch (Exception e) {
					CUtils.LOGE(TAG, "WebView 알림 실행 실패: " + e.getMessage());
				}
			});

		} catch (Exception e) {
			CUtils.LOGE(TAG, "WebView 알림 생성 실패: " + e.getMessage());
		}
	}

	/**
	 * Safe URL decode with encoding specification
	 */
	private String safeUrlDecode(String encodedString) {
		// A null or empty input returns "" without calling the decoder.
		if (encodedString == null || encodedString.isEmpty()) {
			return DEFAULT_STRING_VALUE;
		}

		try {
			// Turns '+' into a space and %XX sequences into UTF-8 characters, so "a%20b+c" becomes
			// "a b c". A malformed sequence such as "%E" throws IllegalArgumentException and
			// yields "".
			return URLDecoder.decode(encodedString, UTF_8);
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			CUtils.LOGE(TAG, "URL decode failed for: " + encodedString + ", " + e.getMessage());
			return DEFAULT_STRING_VALUE;
		}
	}

	/**
	 * Safe string extraction with null checking
	 */
	private String getStringParam(Map<String, String> params, String key) {
		return getStringParam(params, key, DEFAULT_STRING_VALUE);
	}

	/**
	 * Safe string extraction with custom default value
	 */
	private String getStringParam(Map<String, String> params, String key, String defaultValue) {
		// A null map returns the default instead of throwing.
		if (params == null)
			return defaultValue;
		String value = params.get(key);
		// A key that is present with an empty value returns "", not the default. For example,
		// "idx=" gives "" here, and getIntParam then logs a warning and returns 0.
		return value != null ? value : defaultValue;
	}

	/**
	 * Safe integer extraction with error handling
	 */
	private int getIntParam(Map<String, String> params, String key) {
		String value = getStringParam(params, key, DEFAULT_INT_VALUE);
		try {
			// "12" gives 12. "1.5", "abc" or "" log a warning and give 0, and a missing key parses
			// the fallback "0" silently.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			CUtils.LOGW(TAG, "Invalid integer parameter: " + key + "=" + value);
			return DEFAULT_INT;
		}
	}

	/**
	 * Safe boolean extraction
	 */
	private boolean getBooleanParam(Map<String, String> params, String key) {
		// The fallback is the string "false", so a missing key is false.
		String value = getStringParam(params, key, String.valueOf(DEFAULT_BOOLEAN));
		return BOOLEAN_TRUE.equals(value) || BOOLEAN_TRUE_TEXT.equalsIgnoreCase(value);
	}

	/**
	 * Get resource string with safe fallback
	 */
	private String getString(int resourceId) {
		try {
			// If lookup fails, the literal "Error" is returned and shown wherever the caller puts
			// it, such as a toast.
			return baseMainActivity.getString(resourceId);
		} catch (Exception e) {
			CUtils.LOGE(TAG, "Failed to get string resource: " + resourceId);
			return "Error";
		}
	}

	// ----- Solterio Protocol Handlers -----

	/**
	 * Handle Picture-in-Picture settings
	 */
	private void solterioPip(Map<String, String> params) {
		// Stores the raw value, or "" when absent, overwriting the preference. A later successful
		// login writes the same key again from its own pip parameter.
		CUtils.SetPrefString("SOLTERIO_PIP", getStringParam(params, "pip"));
	}

	/**
	 * Handle opening a URL in the external browser
	 */
	private void solterioPopOpenBrowser(Map<String, String> params) {
		// The url parameter is decoded before use. A missing or undecodable value becomes "", and
		// nothing is opened.
		String url = safeUrlDecode(getStringParam(params, "url"));
		if (!url.isEmpty()) {
			openInExternalBrowser(url);
		}
	}

	/**
	 * Handle show interstitial advertisement
	 */
	private void solterioReqShowIntersAd(Map<String, String> params) {
		baseMainActivity.OnShowIntersAD();
	}

	/**
	 * Handle step-based reward advertisement
	 */
	private void solterioReqShowStepRewardAd(Map<String, String> params) {
		// The step value is passed through as a string and is never parsed; it defaults to "0".
		String step = getStringParam(params, "step", "0");
		baseMainActivity.OnShowStepRewardAD(step);
	}

	/**
	 * Handle reward advertisement
	 */
	private void solterioReqShowRewardAd(Map<String, String> params) {
		String type = getStringParam(params, "sType", "0");
		baseMainActivity.OnShowRewardAD(type);
	}

	/**
	 * Handle opening URL in webview activity
	 */
	private void solterioWebUrl(Map<String, String> params) {
		// A missing or non-numeric idx becomes 0. The url is decoded, and an empty result shows a
		// toast instead of opening the activity.
		int idx = getIntParam(params, "idx");
		String url = safeUrlDecode(getStringParam(params, "url"));

		if (!url.isEmpty()) {
			openActivityWebview(idx, url);
		} else {
			CUtils.ShowToast(getString(R.string.error_invalid_url_parameter));
		}
	}

	/**
	 * Handle WebApp logging
	 */
	private void solterioMyLog(Map<String, String> params) {
		// Unlike solterioLog, the message is logged as received, with no URL decoding.
		String msg = getStringParam(params, "msg");
		CUtils.LOGD(TAG, WEBAPP_LOG_PREFIX + msg);
	}

	/**
	 * Handle analytics logging
	 */
	private void solterioLog(Map<String, String> params) {
		// A failed decode still calls OnAnalytics, with an empty string.
		String message = safeUrlDecode(getStringParam(params, "data"));
		baseMainActivity.OnAnalytics(message);
	}

	/**
	 * Handle version display
	 */
	private void solterioShowVersion(Map<String, String> params) {
		// A null default tells an absent key apart from an empty one. "pres=" gives "" and still
		// adds a "pres : " line, while no pres key adds nothing.
		String presVal = getStringParam(params, "pres", null);
		String mresVal = getStringParam(params, "mres", null);

		StringBuilder msg = buildVersionMessage(presVal, mresVal);
		CUtils.ShowToast(msg.toString());
	}

	/**
	 * Build version information message
	 */
	private StringBuilder buildVersionMessage(String presVal, String mresVal) {
		int webVer = CUtils.GetPrefInt("WEB_VERSION");

		StringBuilder message = new StringBuilder();
		// With app version "1.2", web version 34 and file version "7", the first line block reads
		// "AppVer : 1.2\n WebVer : 34\n FileVer : 7". %d requires webVer to stay an int.
		message.append(String.format(Locale.getDefault(), VERSION_MSG_FORMAT, CUtils.GetAppVersion(), webVer,
				Constants.GetFileVersion()));

		if (presVal != null)
			message.append("\n pres : ").append(presVal);
		if (mresVal != null)
			message.append("\n mres : ").append(mresVal);

		appendPlatformInfo(message);
		return message;
	}

	/**
	 * Append platform-specific information to version message
	 */
	private void appendPlatformInfo(StringBuilder message) {
		// The checks run in order, so at most one platform line is appended, even if more than one
		// check would be true.
		if (Constants.IsBaidu()) {
			message.append("\n (").append(Constants.ZHCN_BAIDU).append(")");
		} else if (Constants.Is360()) {
			message.append("\n (").append(Constants.ZHCN_360).append(")");
		} else if (Constants.IsTencent()) {
			message.append("\n Tencent");
		}
	}

	/**
	 * Handle SNS sharing with strategy pattern
	 */
	private void solterioSnsShare(Map<String, String> params) {
		// Extraction sits outside the try; getStringParam substitutes defaults instead of
		// throwing.
		SnsShareData shareData = extractSnsShareData(params);

		try {
			executeSnsShare(shareData);
			// Analytics is recorded only when the share call did not throw. An unknown type logs a
			// warning and is still recorded under the fallback label.
			logSnsShare(shareData.snsType);
		} catch (Exception e) {
			CUtils.LOGE(TAG, "SNS share failed: " + e.getMessage());
			CUtils.ShowToast(getString(R.string.sns_share_failed));
		}

		// The parent dialog closes whether the share succeeded, failed or had an unknown type.
		if (mParent != null) {
			mParent.CloseDialog();
		}
	}

	/**
	 * Extract SNS share data from parameters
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

		// URL-decode the fields for KakaoTalk
		if (SNS_KAKAO.equals(data.snsType)) {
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
	 * Execute SNS share using strategy pattern with lambda expressions
	 */
	private void executeSnsShare(SnsShareData data) {
		SnsShareExecutor executor = getSnsShareExecutor(data.snsType);
		executor.execute(data);
	}

	/**
	 * Get SNS share executor based on type
	 */
	private SnsShareExecutor getSnsShareExecutor(String snsType) {
		// snsType cannot be null here, because getStringParam substitutes "", and a String switch
		// on null would throw.
		switch (snsType) {
			case SNS_KAKAO :
				// Each lambda reads the share data only when executed. The Twitter share uses just
				// the title and the mobile link.
				return data -> baseMainActivity.KakaoLink(data.title, data.imgSrc, data.desc, data.pcLink, data.mobileLink,
						data.subtype);

			case SNS_TWITTER :
				return data -> baseMainActivity.TwitterShare(data.title, data.mobileLink);

			case SNS_FACEBOOK :
				return data -> baseMainActivity.FacebookShare(data.title, data.imgSrc, data.desc, data.pcLink,
						data.mobileLink);

			case SNS_WECHAT :
				return data -> baseMainActivity.WechatShare(data.title, data.imgSrc, data.desc, data.pcLink, data.mobileLink,
						data.subtype);

			default :
				return data -> CUtils.LOGW(TAG, "Unknown SNS type: " + data.snsType);
		}
	}

	/**
	 * Log SNS share analytics
	 */
	private void logSnsShare(String snsType) {
		// The label map is rebuilt on every call; only the four known share types have entries.
		Map<String, String> shareTypes = new HashMap<>();
		shareTypes.put(SNS_KAKAO, "기보공유,카카오톡");
		shareTypes.put(SNS_TWITTER, "기보공유,트위터");
		shareTypes.put(SNS_FACEBOOK, "기보공유,페이스북");
		shareTypes.put(SNS_WECHAT, "기보공유,위챗");

		// Any type without an entry, including "", falls back to the unknown label.
		String logMessage = shareTypes.containsKey(snsType) ? shareTypes.get(snsType) : "기보공유,알수없음";
		baseMainActivity.OnAnalytics(logMessage);
	}

	/**
	 * Handle login attempt cleanup
	 */
	private void solterioLoginTry(Map<String, String> params) {
		// Resets the same SNS_LOGIN preference that saveUserInfo later sets to the provider value.
		CUtils.SetPrefInt("SNS_LOGIN", 0);
	}

	/**
	 * Handle ready login state
	 */
	private void solterioReadyLogin(Map<String, String> params) {
		// Send the app version to the web app
		if (baseMainActivity.getWebView() != null) {
			// The integer preference is formatted through %s. An APP_VERSION of 105 yields
			// javascript:G_VAR.MAIN_APP.OnRecvFromMobile('CMD_AOS_VERSION','105'). This is sent
			// before AutoLogin, so the page receives the version first.
			final String javascript = String.format(Locale.getDefault(), JAVASCRIPT_FORMAT, CUtils.GetPrefInt("APP_VERSION"));
			baseMainActivity.getWebView().loadUrl(javascript);
		}

		// Attempt auto-login
		baseMainActivity.AutoLogin();
	}

	/**
	 * 앱 준비 완료 처리
	 */
	private void solterioAppReady(Map<String, String> params) {
		CUtils.LOGD(TAG, "solterio://AppReady");
		// Closes the progress dialog through the shared AppManager instance, not through
		// baseMainActivity.
		AppManager.shared().CloseProgressDialog();
	}

	/**
	 * Handle application exit
	 */
	private void solterioExit() {
		CUtils.Exit(AppManager.shared().GetActivity());
	}

	/**
	 * Handle SNS login with strategy pattern
	 */
	private void solterioSnsLogin(Map<String, String> params) {
		// An unknown or missing "w" value only logs a warning; no sign-in starts.
		String snsType = getStringParam(params, "w");
		SnsLoginHandler loginHandler = getSnsLoginHandler(snsType);
		loginHandler.execute();
	}

	/**
	 * Get SNS login handler based on type
	 */
	private SnsLoginHandler getSnsLoginHandler(String snsType) {
		switch (snsType) {
			case SNS_KAKAO :
				return baseMainActivity::SignInKAKAO;
			case SNS_NAVER :
				return baseMainActivity::SignInNaver;
			case SNS_FACEBOOK :
				return baseMainActivity::SignInFB;
			case SNS_GOOGLE :
				return baseMainActivity::SignInGoogle;
			case SNS_WECHAT :
				return baseMainActivity::SignInWeChat;
			default :
				return () -> CUtils.LOGW(TAG, "Unknown SNS provider: " + snsType);
		}
	}

	/**
	 * Handle game purchase/shop
	 */
	private void solterioShop(Map<String, String> params) {
		// Guests get a toast and the shop activity is not opened.
		if (baseMainActivity.OnBillingIsGuest()) {
			CUtils.ShowToast(getString(R.string.msg_not_available_to_guests));
		} else {
			baseMainActivity.OnOpenShopActivity();
		}
	}

	/**
	 * Handle betting information
	 */
	private void solterioBetInfo(Map<String, String> params) {
		// Opens a fixed site in the external browser and ignores all parameters.
		openInExternalBrowser(SOLTERIO_WEBSITE);
	}

	/**
	 * Handle successful login with comprehensive user data processing
	 */
	private void solterioSuccessfulLogin(Map<String, String> params) {
		LoginData loginData = extractLoginData(params);
		processLoginSteps(loginData);
	}

	/**
	 * Process all login-related steps
	 */
	private void processLoginSteps(LoginData loginData) {
		// 광고 설정 초기화
		CUtils.SetPrefBoolean("PREF_REMOVE_BANNER_AD_BY_USER_LEVEL", false);
		// The banner preference and ad state are reset before anything else, and
		// handleBannerAdByUserLevel writes the final value last. If an earlier step throws, the
		// preference stays false.
		baseMainActivity.OnResetBannerAdState();

		// 사용자 정보 저장
		saveUserInfo(loginData);

		// Billing 관련
		handleBilling(loginData);

		// 이벤트 처리
		handleFirstLoginEvent();

		// 배너 광고 처리
		handleBannerAdByUserLevel(loginData.removeBannerAd);
	}

	/**
	 * Extract login data from parameters
	 */
	private LoginData extractLoginData(Map<String, String> params) {
		LoginData data = new LoginData();
		data.id = getStringParam(params, "id");
		data.pw = getStringParam(params, "pw");
		data.svr = getStringParam(params, "svr");
		data.provider = getIntParam(params, "provider");
		// org_id is the only login field that is URL-decoded; the others are stored as received.
		data.orgId = safeUrlDecode(getStringParam(params, "org_id"));
		data.nick = getStringParam(params, "nick");
		data.pip = getStringParam(params, "pip");
		// The raw string is kept only so the log can show it next to the parsed boolean.
		String removeBannerAdParam = getStringParam(params, "remove_banner_ad");
		data.removeBannerAd = getBooleanParam(params, "remove_banner_ad");
		CUtils.LOGD(TAG, "[Banner AD] User: " + data.id + ", remove_banner_ad param: '" + removeBannerAdParam + "', parsed: " + data.removeBannerAd);
		data.enc_nick = getStringParam(params, "enc_nick");
		return data;
	}

	/**
	 * Save user information to preferences
	 */
	private void saveUserInfo(LoginData data) {
		// Every call overwrites these preferences, so absent parameters store "" or 0. The pip
		// written here replaces any value set earlier by solterioPip.
		CUtils.SetPrefString("SOLTERIO_ID_ORG", data.orgId);
		CUtils.SetPrefString("SOLTERIO_NICK", data.nick);
		CUtils.SetPrefString("SOLTERIO_PW2", data.pw);
		CUtils.SetPrefString("SOLTERIO_PIP", data.pip);
		CUtils.SetPrefString("SOLTERIO_SVR", data.svr);
		CUtils.SetPrefInt("SNS_LOGIN", data.provider);
		CUtils.SetPrefString("SOLTERIO_ENC_NICK", data.enc_nick);

		// Only provider 0 keeps id and password under these keys; any other value, such as 2,
		// stores "" for both.
		if (data.provider == 0) {
			CUtils.SetPrefString("SOLTERIO_ID", data.id);
			CUtils.SetPrefString("SOLTERIO_PW", data.pw);
		} else {
			CUtils.SetPrefString("SOLTERIO_ID", DEFAULT_STRING_VALUE);
			CUtils.SetPrefString("SOLTERIO_PW", DEFAULT_STRING_VALUE);
		}
	}

	/**
	 * Handle billing-related operations
	 */
	private void handleBilling(LoginData data) {
		// User info is handed to billing before purchases are queried and the product list is set.
		baseMainActivity.OnBillingSetUserInfo(data.id, data.pw, data.orgId);
		baseMainActivity.OnBillingQueryPurchases();
		baseMainActivity.OnSetProductRowDataList();
	}

	/**
	 * Handle first login event
	 */
	private void handleFirstLoginEvent() {
		// EVENT_SHOW is a static flag, so the event check runs once per process; later logins skip
		// it even after a logout.
		if (ConstantsPop.EVENT_SHOW == 0) {
			ConstantsPop.EVENT_SHOW = 1;

			if (ConstantsPop.EVENT_POP_ON) {
				// The server time string is parsed as a long and compared inclusively, so a time
				// equal to the start or end still opens the event.
				long ltime = Long.parseLong(CUtils.GetTimeStringForOurWebServer());

				if ((ltime >= ConstantsPop.EVENT_POP_STIME) && (ltime <= ConstantsPop.EVENT_POP_ETIME)) {
					baseMainActivity.OpenEventActivity(0, ConstantsPop.EVENT_POP_URL, DEFAULT_STRING_VALUE, DEFAULT_STRING_VALUE, DEFAULT_STRING_VALUE);
				}
			}
		}
	}

   /**
    * 사용자 등급에 따른 배너 광고 처리
    * remove_banner_ad 파라미터에 따라 배너 광고 표시/숨김 결정
    */
   private void handleBannerAdByUserLevel(boolean removeBannerAd) {
      CUtils.LOGD(TAG, "[Banner AD] handleBannerAdByUserLevel - removeBannerAd: " + removeBannerAd);
      // The choice is stored in the preference before the banner is shown or hidden, so the
      // preference holds the latest login's result.
      CUtils.SetPrefBoolean("PREF_REMOVE_BANNER_AD_BY_USER_LEVEL", removeBannerAd);

      if (removeBannerAd) {
         // 유료 회원: 배너 광고 숨김
         CUtils.LOGD(TAG, "[Banner AD] Hiding banner ad (paid user)");
         baseMainActivity.OnHideBannerAdView();
      } else {
         // 일반 회원: 배너 광고 표시
         CUtils.LOGD(TAG, "[Banner AD] Showing banner ad (free user)");
         baseMainActivity.OnShowBannerAdView();
      }
   }

	/**
	 * Open WebView activity
	 */
	private void openActivityWebview(int idx, String url) {
		// The target activity reads its extras under the keys "idx" and "url".
		final Intent intent = new Intent(baseMainActivity, ActivityWebview.class);
		intent.putExtra("idx", idx);
		intent.putExtra("url", url);
		baseMainActivity.startActivity(intent);
	}

	/**
	 * Show banner advertisement
	 */
	private void solterioShowBannerAd(Map<String, String> params) {
		// Shows the banner directly, without changing the user-level preference that login writes.
		baseMainActivity.OnShowBannerAdView();
	}

	/**
	 * Hide banner advertisement
	 */
	private void solterioHideBannerAd(Map<String, String> params) {
		// Hides the banner directly; PREF_REMOVE_BANNER_AD_BY_USER_LEVEL is left as it is.
		baseMainActivity.OnHideBannerAdView();
	}

	/**
	 * Handle camera analysis
	 */
	private void solterioCamera(Map<String, String> params) {
		CUtils.LOGD(TAG, "solterio://camera");

		CameraAnalysisData analysisData = extractCameraData(params);

		// With remain 3, total 10 and display true, this logs "(remain:3/total:10) display:true".
		CUtils.LOGD(TAG, String.format(Locale.getDefault(), CAMERA_LOG_FORMAT, analysisData.remainCnt, analysisData.totalCnt,
				analysisData.displayCnt));

		baseMainActivity.OnOpenCameraActivity(analysisData.remainCnt, analysisData.totalCnt, analysisData.displayCnt);
	}

	/**
	 * Extract camera analysis data from parameters
	 */
	private CameraAnalysisData extractCameraData(Map<String, String> params) {
		CameraAnalysisData data = new CameraAnalysisData();

		// An empty or null map leaves the zero and false defaults in place. Each count falls back
		// to 0 on its own if its key is missing or non-numeric.
		if (params != null && !params.isEmpty()) {
			data.remainCnt = getIntParam(params, "camera_analysis_remain_cnt");
			data.totalCnt = getIntParam(params, "camera_analysis_total_cnt");
			data.displayCnt = getBooleanParam(params, "display_camera_analysis_cnt");
		}

		return data;
	}

	/**
	 * Handle camera test
	 */
	private void solterioCameraTest(Map<String, String> params) {
		// Only logs; this test protocol starts no camera activity.
		CUtils.LOGD(TAG, "solterio://camera_test");
	}
}
