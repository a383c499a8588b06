/*
 * Holds the current activity, the main activity and at most one progress dialog in a process-wide
 * singleton. It also defines a base activity that hosts a WebView and sends native events to the
 * page by calling G_VAR.MAIN_APP.OnRecvFromMobile. Lifecycle changes are reported to the page,
 * while login, keyboard, picture-in-picture and opening other screens are handed to helper
 * objects, and many SDK hooks are left empty for subclasses to fill. An SGF file arriving by a
 * VIEW intent is first recognized and held as a pending URI. Once processPendingSgfFile is called,
 * the page is polled until its JavaScript is ready, then the file is read as UTF-8,
 * percent-encoded and sent as an escaped JavaScript literal. Files chosen in the picker skip the
 * polling and are sent straight away.
 */
package com.dalvetra.commonlibrary.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.activity.ActivityWebview;
import com.dalvetra.commonlibrary.activity.PipMode;
import com.dalvetra.commonlibrary.constants.MobileCmd;
import com.dalvetra.commonlibrary.keyboard.Keyboard;
import com.dalvetra.commonlibrary.keyboard.KeyboardHeightObserver;
import com.dalvetra.commonlibrary.keyboard.KeyboardHeightProvider;
import com.dalvetra.commonlibrary.login.ISnsResponse;
import com.dalvetra.commonlibrary.login.Login;
import com.dalvetra.commonlibrary.network.INetworkTask;
import com.dalvetra.commonlibrary.network.UrlUtils;
import com.dalvetra.commonlibrary.storage.ImgDataSaveManager;
import com.dalvetra.commonlibrary.storage.SgfSaveManager;
import com.dalvetra.commonlibrary.ui.EdgeToEdgeHelper;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.util.Arrays;

/**
 * Eager singleton whose fields are plain references replaced by the setters. Its progress dialog
 * depends on SetActivity having been called first.
 */
public class AppManager {
	/**
	 * Context used to build the progress dialog; stays null until SetActivity is called.
	 */
	private Activity mActivity;
	/**
	 * The only dialog this class tracks; it is null whenever no dialog has been created since the
	 * last close.
	 */
	private			  ProgressDialog mAsyncDialog = null;
	private BaseMainActivity mBaseMainActivity;

	/**
	 * Built when the class loads, and the constructor is private, so shared() is the only way to
	 * reach it.
	 */
	private final static AppManager instance = new AppManager();

	public static AppManager shared() { return instance; }

	private AppManager() {
	}

	public void SetActivity(Activity activity) {
		this.mActivity = activity;
	}
	public Activity GetActivity(){
		return this.mActivity;
	}

	public BaseMainActivity GetBaseMainActivity() {
		return mBaseMainActivity;
	}

	public void SetBaseMainActivity(BaseMainActivity _act) {
		this.mBaseMainActivity = _act;
	}

	/**
	 * Any earlier dialog is closed first, so only one is on screen and tracked at a time. Because
	 * the dialog is cancelable, the user can dismiss it with back; the field then still points at
	 * it until CloseProgressDialog runs.
	 */
	public void ShowProgressDialog(String msg){
		CloseProgressDialog();

		// Uses whatever GetActivity returns, so the dialog is bound to the activity last passed to
		// SetActivity.
		mAsyncDialog = new ProgressDialog(GetActivity());
		mAsyncDialog.setTitle("");
		mAsyncDialog.setMessage(msg);
		mAsyncDialog.setCancelable(true);
		mAsyncDialog.setIndeterminate(true);
		mAsyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mAsyncDialog.show();
	}

	/**
	 * Can be called when nothing is showing: an already dismissed or cancelled dialog fails the
	 * isShowing check, and the field is cleared either way.
	 */
	public void CloseProgressDialog(){
		if ( mAsyncDialog != null && mAsyncDialog.isShowing() ) {
			mAsyncDialog.dismiss();
		}
		mAsyncDialog = null;
	}

	/**
	 * Base activity whose many empty public methods (sign-in, sharing, ads, billing) return
	 * nothing or false here and only act where a subclass overrides them. The methods that do work
	 * forward to the helper fields or talk to the WebView.
	 */
	public static class BaseMainActivity extends AppCompatActivity implements INetworkTask, ISnsResponse, KeyboardHeightObserver {
		private static final String	TAG				= "[WebSolterio] " + BaseMainActivity.class.getSimpleName();

		/**
		 * These helpers are built during field initialization with this activity passed in, which
		 * happens before onCreate runs.
		 */
		private final PipMode.StartAppDele startAppDele = new PipMode.StartAppDele(this);
		private final ActivityWebview.OpenOtherAct openOtherAct = new ActivityWebview.OpenOtherAct();
		private final Keyboard keyboard = new Keyboard(this);
		private final Login login = new Login(this);
		private final PipMode pipMode = new PipMode(this);

		public WebView mWebView;
		/**
		 * Starts empty. onNewIntent sets it to "&" plus a deep-link query, and it is then passed
		 * to UrlUtils.getStartUrl.
		 */
		private String mExecQuery = "";
		/**
		 * Supplied from outside through the setter. It is observed on resume, released on pause
		 * and closed on destroy, and each of these steps checks for null.
		 */
		private KeyboardHeightProvider keyboardHeightProvider;
		public ActivityResultLauncher<Intent> mCameraStartActivityResult;
		public ActivityResultLauncher<Intent> mSgfFilePickerResult;
		
		// SGF 저장 관련 매니저
		private SgfSaveManager sgfSaveManager;
		private ImgDataSaveManager imgDataSaveManager;

		// SGF 파일 열기 관련 변수
		private Uri pendingSgfUri = null;
		/**
		 * Together with the 100 ms delay this bounds the readiness polling to 50 evaluations with
		 * 49 waits between them, so it gives up after about five seconds.
		 */
		private static final int MAX_SGF_RETRY = 50;
		private static final int SGF_RETRY_DELAY = 100; // milliseconds
		/**
		 * Reset to zero by processPendingSgfFile before each new round of polling.
		 */
		private int sgfRetryCount = 0;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			CUtils.LOGD(TAG, "onCreate 시작");

			// Runs before the result launchers below are registered and before any WebView has
			// been set on this activity.
			startAppDele.myAppCreate();

			//뒤로가기 이벤트 처리
			getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					// With the callback always enabled, the system's default back action, which
					// would finish the activity, never runs here; the page decides what back does.
					if (mWebView != null) {
						mWebView.loadUrl("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('BACK_BUTTON','')");
					}
				}
			});

			// Both launchers are registered in onCreate because androidx only accepts registration
			// before the activity reaches STARTED.
			mCameraStartActivityResult = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							Intent data = result.getData();

							// 결과 처리
							String SGF = data.getStringExtra("sgf");
							CUtils.LOGD(TAG, "SGF:   " + SGF);

							// WebView로 결과 전달
							BaseMainActivity mainActivity = BaseGlobalApplication.AppManager.shared().GetBaseMainActivity();
							// String.valueOf turns a missing extra into the text "null", so
							// toJsStringLiteral always receives a non-null string.
							String script = "G_VAR.MAIN_APP.OnRecvFromMobile('CMD_RECEIVE_SGF'," + toJsStringLiteral(String.valueOf(SGF)) + ")";
							mainActivity.getWebView().evaluateJavascript(script, null);
						}
					}
				});

			// SGF 파일 선택기 ActivityResultLauncher 등록
			mSgfFilePickerResult = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// A cancelled picker, or a result with no data or no URI, is ignored. A
						// chosen file is sent straight to the page without readiness polling.
						if (result.getResultCode() == Activity.RESULT_OK) {
							Intent data = result.getData();
							if (data != null) {
								Uri fileUri = data.getData();
								if (fileUri != null) {
									handleSgfFileUri(fileUri);
								}
							}
						}
					}
				});

			// SGF 저장 매니저 초기화
			sgfSaveManager = new SgfSaveManager(this);

			// 이미지 저장 매니저 초기화
			imgDataSaveManager = new ImgDataSaveManager(this);

			// Setup EdgeToEdge after onCreate
			new Handler(Looper.getMainLooper()).post(() -> {
				setupEdgeToEdge();
			});
			CUtils.LOGD(TAG, "EdgeToEdge setup re-enabled with NoticeActivity compatibility");

			// Intent로 전달된 SGF 파일 처리
			handleIncomingSgfFile(getIntent());

			CUtils.LOGD(TAG, "onCreate 완료");
		}

		@Override
		protected void onStart() {
			super.onStart();
			// OnSearchOverlayPackages is empty here, so this has no effect unless a subclass
			// overrides it.
			OnSearchOverlayPackages();
		}

		@Override
		public void onPause() {
			// The page is told about the pause before super.onPause runs.
			if (mWebView != null) {
				mWebView.loadUrl("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('STATE_PAUSE')");
			}
			
			super.onPause();

			// Detaching the observer stops height callbacks while paused; onResume attaches it
			// again.
			if (keyboardHeightProvider != null) keyboardHeightProvider.setKeyboardHeightObserver(null);
		}

		@Override
		public void onResume() {
			super.onResume();

			if (mWebView != null) {
				mWebView.loadUrl("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('STATE_RESUME')");
			}

			CheckGooglePlayServices();

			// Re-attaches the observer that onPause removed.
			if (keyboardHeightProvider != null) keyboardHeightProvider.setKeyboardHeightObserver(this);

			OnHideOverlay();

			// Edge-to-edge settings are applied again on every resume, once mWebView is set.
			new Handler(Looper.getMainLooper()).post(() -> {
				setupEdgeToEdge();
			});
		}

		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			// Makes later getIntent calls return this intent instead of the one the activity
			// started with.
			setIntent(intent);  // Intent 업데이트

			// Re-apply EdgeToEdge settings
			CUtils.LOGD(TAG, "onNewIntent called - reapplying EdgeToEdge settings");
			new Handler(Looper.getMainLooper()).post(() -> {
				setupEdgeToEdge();
			});

			// Intent로 전달된 SGF 파일 처리
			handleIncomingSgfFile(intent);

			// A deep link reloads the whole page. For example, a URI with query "a=1" stores
			// "&a=1" and loads UrlUtils.getStartUrl("&a=1"). An empty or missing query leaves both
			// the query and the page unchanged.
			Uri uri = intent.getData();
			if (uri != null) {
				String execQuery = uri.getQuery();
				if (execQuery != null && !execQuery.isEmpty()) {
					setExecQuery("&" + execQuery);
					if (mWebView != null) mWebView.loadUrl(UrlUtils.getStartUrl(getExecQuery()));
				}
			}

			// 앱이 이미 실행 중인 경우 SGF 파일 처리
			if (mWebView != null && pendingSgfUri != null) {
				// handleIncomingSgfFile above may just have set pendingSgfUri. With a WebView
				// already present, the file is processed after 300 ms instead of waiting for a
				// readiness callback.
				CUtils.LOGD(TAG, "앱 실행 중 SGF 파일 열기 - 즉시 처리");
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					processPendingSgfFile();
				}, 300);
			}
		}

		@Override
		protected void onDestroy() {
			CUtils.LOGD("CloseProgressDialog", "onDestroy");

			// The page is told before the dialog is closed and the keyboard provider is released.
			if (mWebView != null) {
				mWebView.loadUrl("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('CMD_APP_DESTROY','')");
			}

			BaseGlobalApplication.AppManager.shared().CloseProgressDialog();
			if (keyboardHeightProvider != null) keyboardHeightProvider.close();

			// OnShowOverlay is empty here, so only an override does anything.
			OnShowOverlay();

			super.onDestroy();
		}

		/**
		 * 권한 요청 결과 처리
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// Every result goes to both managers whatever its requestCode. The null checks cover a
			// result arriving before onCreate has created them.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			CUtils.LOGD(TAG, "권한 요청 결과 받음 - requestCode: " + requestCode + ", permissions: " + Arrays.toString(permissions));
			
			// SGF 저장 매니저에 권한 결과 전달
			if (sgfSaveManager != null) {
				sgfSaveManager.handlePermissionResult(requestCode, permissions, grantResults);
			} else {
				CUtils.LOGW(TAG, "sgfSaveManager가 null입니다. SGF 저장 기능이 초기화되지 않았을 수 있습니다.");
			}
			
			// 이미지 저장 매니저에도 권한 결과 전달
			if (imgDataSaveManager != null) {
				imgDataSaveManager.handlePermissionResult(requestCode, permissions, grantResults);
			} else {
				CUtils.LOGW(TAG, "imgDataSaveManager가 null입니다. 이미지 데이터 저장 기능이 초기화되지 않았을 수 있습니다.");
			}
		}

		// BaseWVClient 참조 (SGF 저장 기능을 위해)
		private com.dalvetra.commonlibrary.webview.BaseWVClient baseWVClient;
		
		public BaseMainActivity() {
		}
		
		/**
		 * BaseWVClient 참조 설정 (SGF 저장 권한 처리를 위해)
		 */
		public void setBaseWVClient(com.dalvetra.commonlibrary.webview.BaseWVClient client) {
			this.baseWVClient = client;
			CUtils.LOGD(TAG, "BaseWVClient 참조 설정 완료 - SGF 저장 권한 처리 활성화");
		}
		
		/**
		 * BaseWVClient 참조 반환
		 */
		public com.dalvetra.commonlibrary.webview.BaseWVClient getBaseWVClient() {
			return baseWVClient;
		}
		
		/**
		 * SgfSaveManager 인스턴스 반환
		 */
		public SgfSaveManager getSgfSaveManager() {
			return sgfSaveManager;
		}
		
		/**
		 * ImgDataSaveManager 인스턴스 반환
		 */
		public ImgDataSaveManager getImgDataSaveManager() {
			return imgDataSaveManager;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only defers to super. The camera and picker results arrive through the launchers
			// registered in onCreate, not here.
			super.onActivityResult(requestCode, resultCode, data);
		}

		/**
		 * Only the response body is passed on to Login; code and tag are not used.
		 */
		@Override
		public void OnNetworkResult(String body, int code, String tag) {
			//로그인 처리는 Login에서 처리한다.
			login.OnNetworkResult(body);//Login 객체의 OnNetworkResult 함수 호출
		}

		@Override
		public void onKeyboardHeightChanged(int height, int keyboardHeight, int orientation) {
			// Only the two heights are passed on; the orientation is not used.
			keyboard.myKeyboardHeightChanged(height, keyboardHeight);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Returning true when the keyboard helper consumes the key stops the default key
			// handling.
			if (keyboard.myKeyDown(keyCode)) return true;
			return super.onKeyDown(keyCode, event);
		}

		@Override
		public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
			// Passes only the mode flag; newConfig is not used.
			pipMode.myPictureInPictureModeChanged(isInPictureInPictureMode);
		}

		@Override
		public void onUserLeaveHint() {
			super.onUserLeaveHint();
			pipMode.myUserLeaveHint();
		}

		/**
		 * Start-up steps and their failure paths are all forwarded unchanged to startAppDele.
		 */
		public void RecvGlobalCfg() { startAppDele.RecvGlobalCfg(); }
		public void FailedRecvGlobalCFG() { startAppDele.FailedRecvGlobalCFG(); }
		public void PrepareApp() { startAppDele.PrepareApp(); }
		public void FailedPrepareApp() { startAppDele.FailedPrepareApp(); }
		public void StartApp() { startAppDele.StartApp(); }
		public void FailedStartApp() { startAppDele.FailedStartApp(); }
		public void onLogin() { startAppDele.onLogin(); }
		public void OnSetProductRowDataList() {}

		public void AutoLogin() { login.AutoLogin(); }
		public void AutoLoginDirectOnly() { login.AutoLoginDirectOnly(); }
		/**
		 * Empty by default, so the call in onResume has no effect unless a subclass overrides it.
		 */
		public void CheckGooglePlayServices() {}

		public void FacebookShare(String msg, String url, String btnName1, String btnLink1, String btnName2 ) {}
		public void FirebaseInstanceToken() {}
		public void KakaoLink(String jsonString, String url, String imgUrl, String btnName1, String btnLink1, String btnName2) {}
		public void OnAnalytics(String key) {}
		public void OnOpenCameraActivity(int width, int height, boolean bSgf) {}
		/**
		 * Delegates to login, which decides how the action and value reach the page.
		 */
		public void SendToWebView(String action, String value) { login.SendToWebView(action, value); }
		public void SignInFB() {}
		public void SignInGoogle() {}
		public void SignInKAKAO() {}
		public void SignInNaver() {}
		public void SignInWeChat() {}
		public void SignOutFB() {}
		public void SignOutGoogle() {}
		public void SignOutKAKAO() {}
		public void SignOutNaver() {}
		public void SignOutWeChat() {}
		public void TwitterShare(String str, String url) {}
		public void WechatShare(String cmd, String msg, String url, String resId, String btnName1, String btnLink1) {}

		/**
		 * Forwarded to pipMode.
		 */
		public void setWechatLoginInProgress(boolean val) { pipMode.setWechatLoginInProgress(val); }

		@Override
		public void OnSNSResponse(int id, boolean loggedIn, String loginData) {
			login.OnSNSResponse(id, loggedIn, loginData);
		}

		///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		public void OnADInit() {}
		public void OnADInitEx() {}
		public void OnShowOverlay() {}
		public void OnHideOverlay() {}
		public void OnSearchOverlayPackages() {}
		public void OnShowBannerAdView() {}
		public void OnHideBannerAdView() {}
		/**
		 * The three ad-display hooks here only call OnShowOverlay, which is itself empty in this
		 * class.
		 */
		public void OnShowRewardAD(String adType) { OnShowOverlay(); }
		public void OnShowStepRewardAD(String stepCnt) { OnShowOverlay(); }
		public void OnShowIntersAD() { OnShowOverlay(); }
		public void OnResetBannerAdState() {}

		public void OnOpenShopActivity() { openOtherAct.OnOpenShopActivity(); }
		public void OnOpenMemberShopActivity() { openOtherAct.OnOpenMemberShopActivity(); }
		/**
		 * Returns whatever openOtherAct reports for the given event arguments.
		 */
		public boolean OpenEventActivity(int idx, String url, String appId, String apppwd, String orgId) {
			return openOtherAct.OpenEventActivity(idx, url, appId, apppwd, orgId);
		}

		// layout modification for edge to edge
		public void refreshEdgeToEdgeLayout() {
			// Same deferred call as the lifecycle methods, for callers that have changed the
			// layout.
			new Handler(Looper.getMainLooper()).post(() -> {
				setupEdgeToEdge();
			});
		}

		public WebView getWebView(){ return mWebView; }
		/**
		 * Until this is called, lifecycle messages to the page, the back-button bridge and
		 * edge-to-edge setup are all skipped.
		 */
		public void setWebView(WebView webview){
			this.mWebView = webview;
			CUtils.LOGD(TAG, "WebView 참조 설정 완료");
		}
		public String getExecQuery() { return mExecQuery; }
		public void setExecQuery(String query){ this.mExecQuery = query; }
		public KeyboardHeightProvider getKeyboardHeightProvider(){ return this.keyboardHeightProvider; }
		public void setKeyboardHeightProvider(KeyboardHeightProvider keyboardHeightProvider){ this.keyboardHeightProvider = keyboardHeightProvider; }
		/**
		 * Reports not being a guest unless a subclass overrides it.
		 */
		public boolean OnBillingIsGuest() { return false; }
		public void OnBillingQueryPurchases() {}
		public void OnBillingSetUserInfo(String nickName, String customerSeq, String authToken) {}

		/**
		 * SGF 파일 선택기 열기
		 */
		public void showSgfFilePicker() {
			try {
				// SAF (Storage Access Framework) 사용
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				
				// SGF 파일 MIME 타입 추가
				intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
					"application/x-go-sgf",
					"application/sgf", 
					"text/plain",
					"application/octet-stream"
				});
				
				// Relies on the launcher registered in onCreate. A failure such as no app handling
				// the intent is only logged.
				mSgfFilePickerResult.launch(intent);
				CUtils.LOGD(TAG, "SGF 파일 선택기 실행됨");
				
			} catch (Exception e) {
				CUtils.LOGE(TAG, "SGF 파일 선택기 실행 실패: " + e.getMessage());
			}
		}

		/**
		 * Intent로 전달된 SGF 파일 처리
		 */
		private void handleIncomingSgfFile(Intent intent) {
			// A null intent is only logged. A VIEW intent with a URI scheme other than file or
			// content, or any action other than VIEW, falls through and does nothing.
			if (intent == null) {
				CUtils.LOGD(TAG, "handleIncomingSgfFile: intent is null");
				return;
			}

			String action = intent.getAction();
			Uri data = intent.getData();
			String type = intent.getType();

			String scheme = (data != null) ? data.getScheme() : null;
			String path = (data != null) ? data.getPath() : null;

			CUtils.LOGD(TAG, "=== Intent 정보 ===");
			CUtils.LOGD(TAG, "Action: " + action);
			CUtils.LOGD(TAG, "URI: " + data);
			CUtils.LOGD(TAG, "Scheme: " + scheme);
			CUtils.LOGD(TAG, "Path: " + path);
			CUtils.LOGD(TAG, "Type: " + type);
			CUtils.LOGD(TAG, "==================");

			// ACTION_VIEW 인텐트인 경우
			if ("android.intent.action.VIEW".equals(action) && data != null) {
				// file:// 또는 content:// 스킴 처리
				if ("file".equals(scheme) || "content".equals(scheme)) {
					// Four checks run in order, and each runs only if the earlier ones failed. For
					// example, a content URI typed application/octet-stream whose last segment is
					// an id without an extension is only recognized by the display-name query.
					boolean isSgfFile = false;

					// 1. MIME 타입 확인
					if (type != null) {
						// The contains("sgf") test already covers the two exact matches after it.
						String lowerType = type.toLowerCase();
						if (lowerType.contains("sgf") ||
						    lowerType.equals("application/x-go-sgf") ||
						    lowerType.equals("application/sgf")) {
							isSgfFile = true;
							CUtils.LOGD(TAG, "MIME 타입으로 SGF 파일 인식: " + type);
						}
					}

					// 2. 파일 확장자 확인 (path가 있는 경우)
					if (!isSgfFile && path != null) {
						// Looks at the URI path, which for a content URI is chosen by the provider
						// and may not carry the file name.
						String lowerPath = path.toLowerCase();
						if (lowerPath.endsWith(".sgf")) {
							isSgfFile = true;
							CUtils.LOGD(TAG, "경로 확장자로 SGF 파일 인식: " + path);
						}
					}

					// 3. URI의 마지막 세그먼트 확인
					if (!isSgfFile) {
						String lastSegment = data.getLastPathSegment();
						if (lastSegment != null && lastSegment.toLowerCase().endsWith(".sgf")) {
							isSgfFile = true;
							CUtils.LOGD(TAG, "URI 세그먼트로 SGF 파일 인식: " + lastSegment);
						}
					}

					// 4. ContentResolver로 실제 파일명 확인 (content 스킴인 경우)
					if (!isSgfFile && "content".equals(scheme)) {
						String displayName = getFileNameFromUri(data);
						if (displayName != null && displayName.toLowerCase().endsWith(".sgf")) {
							isSgfFile = true;
							CUtils.LOGD(TAG, "ContentResolver로 SGF 파일 인식: " + displayName);
						}
					}

					// A recognized file replaces any earlier pending URI and stays there until
					// processPendingSgfFile runs. Anything else shows a toast and finishes the
					// activity, even when the activity was already running and this came through
					// onNewIntent.
					if (isSgfFile) {
						CUtils.LOGD(TAG, "외부에서 SGF 파일 열기: " + data);

						// pendingSgfUri 저장 (항상 저장하고 processPendingSgfFile()이 호출되면 처리)
						this.pendingSgfUri = data;

						CUtils.LOGD(TAG, "SGF URI 저장 완료 - WebView 준비 대기 중 (solterio://ReadyLogin 콜백에서 처리됨)");
					} else {
						CUtils.LOGD(TAG, "SGF 파일이 아님 - 무시");
						CUtils.ShowToast("SGF 파일만 열 수 있습니다.");
						finish(); // 액티비티 종료
					}
				} else {
					// 다른 스킴은 무시
					return;
				}
			}
		}

		/**
		 * WebView 준비 완료 후 대기 중인 SGF 파일 처리
		 */
		public void processPendingSgfFile() {
			// Does nothing when no URI is pending, so calling it more than once has no effect
			// after the file is handled.
			if (pendingSgfUri != null) {
				CUtils.LOGD(TAG, "WebView 준비 완료 - 보류 중인 SGF 파일 처리: " + pendingSgfUri);
				// Reset retry counter
				sgfRetryCount = 0;
				// Check if JavaScript is ready before processing
				checkJavaScriptReadyAndProcess(pendingSgfUri);
			}
		}

		/**
		 * JavaScript가 완전히 준비되었는지 확인하고 SGF 파일 처리
		 */
		private void checkJavaScriptReadyAndProcess(Uri uri) {
			// Without a WebView the pending file is dropped rather than kept for later.
			if (mWebView == null) {
				CUtils.LOGE(TAG, "WebView가 null입니다");
				pendingSgfUri = null;
				return;
			}

			// Check if G_VAR and MAIN_APP are ready
			String checkScript = "typeof G_VAR !== 'undefined' && " +
								"typeof G_VAR.MAIN_APP !== 'undefined' && " +
								"typeof G_VAR.MAIN_APP.OnRecvFromMobile === 'function'";

			// evaluateJavascript hands back the JSON form of the result, so readiness arrives as
			// the string "true". Anything else, including "null" from a script error, counts as
			// not ready.
			mWebView.evaluateJavascript(checkScript, result -> {
				if ("true".equals(result)) {
					CUtils.LOGD(TAG, "JavaScript 준비 완료 - SGF 파일 처리 시작");
					// Cleared before reading, so a later processPendingSgfFile call does not open
					// the same file a second time.
					pendingSgfUri = null;
					handleSgfFileUri(uri);
				} else {
					sgfRetryCount++;
					if (sgfRetryCount < MAX_SGF_RETRY) {
						CUtils.LOGD(TAG, "JavaScript 준비 대기 중... (재시도 " + sgfRetryCount + "/" + MAX_SGF_RETRY + ")");
						// Retry after delay
						new Handler(Looper.getMainLooper()).postDelayed(() -> {
							// Retries reuse the captured uri even if pendingSgfUri is replaced
							// meanwhile.
							checkJavaScriptReadyAndProcess(uri);
						}, SGF_RETRY_DELAY);
					} else {
						CUtils.LOGE(TAG, "JavaScript 준비 시간 초과 - SGF 파일 처리 실패");
						pendingSgfUri = null;
						// On timeout the pending URI is dropped and the user is asked to restart
						// the app.
						CUtils.ShowToast("SGF 파일을 열 수 없습니다. 앱을 다시 시작해주세요.");
					}
				}
			});
		}

		/**
		 * SGF 파일 URI 처리
		 */
		private void handleSgfFileUri(Uri uri) {
			// Reads through ContentResolver, so both file and content URIs work. A null stream or
			// an empty result stops here with only a log entry.
			try {
				// ContentResolver를 사용하여 실제 파일 내용 읽기
				java.io.InputStream inputStream = getContentResolver().openInputStream(uri);
				if (inputStream == null) {
					CUtils.LOGE(TAG, "SGF 파일을 열 수 없습니다: " + uri);
					return;
				}

				// 파일 내용을 문자열로 읽기
				java.io.BufferedReader reader = new java.io.BufferedReader(
					new java.io.InputStreamReader(inputStream, "UTF-8")
				);
				StringBuilder content = new StringBuilder();
				String line;
				// readLine drops the line terminators, so a newline is put back before each line
				// once some text has been read.
				while ((line = reader.readLine()) != null) {
					if (content.length() > 0) content.append('\n');
					content.append(line);
				}
				reader.close();
				inputStream.close();

				String sgfContent = content.toString();
				// A file that holds only line breaks also counts as empty here, because no
				// newline is put back before the first text.
				if (sgfContent.isEmpty()) {
					CUtils.LOGE(TAG, "SGF 파일이 비어있습니다");
					return;
				}

				// URI 인코딩 (웹으로 안전하게 전달하기 위해)
				String encodedSgf = Uri.encode(sgfContent);

				// The page receives percent-encoded text from Uri.encode: for example "(;GM[1]"
				// becomes "(%3BGM%5B1%5D", because Uri.encode leaves "(" unescaped.
				CUtils.LOGD(TAG, "SGF 파일 읽기 성공: " + uri.getLastPathSegment());
				CUtils.LOGD(TAG, "SGF 내용 길이: " + sgfContent.length() + " bytes, 인코딩 후: " + encodedSgf.length() + " bytes");

				// WebView로 전달
				if (mWebView != null) {
					// 새로운 커맨드로 SGF 파일 내용 전달
					// JavaScript 함수 호출 시 try-catch로 에러 캐치
					String script = String.format(
						"(function() { " +
						"  try { " +
						"    console.log('[Native] Calling OnRecvFromMobile with CMD_OPEN_SGF_FROM_FILE'); " +
						"    var result = G_VAR.MAIN_APP.OnRecvFromMobile('%s',%s); " +
						"    console.log('[Native] OnRecvFromMobile returned:', result); " +
						"    return 'SUCCESS'; " +
						"  } catch(e) { " +
						"    console.error('[Native] Error:', e.message, e.stack); " +
						"    return 'ERROR: ' + e.message; " +
						"  } " +
						"})()",
						MobileCmd.CMD_OPEN_SGF_FROM_FILE, toJsStringLiteral(encodedSgf));

					// The wrapper turns a JavaScript exception into a returned string starting
					// with "ERROR: ". Since evaluateJavascript returns JSON, success comes back as
					// SUCCESS wrapped in double quotes, which is why the code compares against a
					// quoted string.
					CUtils.LOGD(TAG, "WebView로 SGF 전달: CMD_OPEN_SGF_FROM_FILE");

					// 콜백에서 결과 확인
					mWebView.evaluateJavascript(script, result -> {
						CUtils.LOGD(TAG, "JavaScript 실행 결과: " + result);

						// 에러가 발생한 경우 사용자에게 알림
						if (result != null && result.contains("ERROR")) {
							CUtils.LOGE(TAG, "SGF 파일 처리 중 JavaScript 에러 발생: " + result);
							CUtils.ShowToast("SGF 파일을 열 수 없습니다: " + result);
						} else if (result != null && result.equals("\"SUCCESS\"")) {
							CUtils.LOGD(TAG, "SGF 파일이 WebView로 성공적으로 전달되었습니다");
						}
					});
				} else {
					// The file content has already been read but is discarded here, with only a
					// warning logged.
					CUtils.LOGW(TAG, "WebView가 아직 준비되지 않았습니다");
				}

			} catch (Exception e) {
				// Read failures such as IOException or SecurityException are only logged; the user
				// sees no toast on this path.
				CUtils.LOGE(TAG, "SGF 파일 읽기 실패: " + e.getMessage());
			}
		}

		/**
		 * 문자열을 JavaScript 작은따옴표 문자열 리터럴로 변환
		 */
		private static String toJsStringLiteral(String value) {
			StringBuilder sb = new StringBuilder(value.length() + 2);
			sb.append('\'');
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (c) {
					case '\\': sb.append("\\\\"); break;
					case '\'': sb.append("\\'"); break;
					case '"': sb.append("\\\""); break;
					case '\n': sb.append("\\n"); break;
					case '\r': sb.append("\\r"); break;
					default:
						if (c < 0x20 || c == (char) 0x2028 || c == (char) 0x2029 || c == '<' || c == '>') {
							// Locale.ROOT keeps the hex digits in ASCII whatever the device
							// locale.
							sb.append(String.format(java.util.Locale.ROOT, "\\u%04x", (int) c));
						} else {
							sb.append(c);
						}
				}
			}
			sb.append('\'');
			return sb.toString();
		}

		/**
		 * ContentResolver를 사용하여 실제 파일 이름 가져오기
		 */
		private String getFileNameFromUri(Uri uri) {
			// Returns null when there is no row, no DISPLAY_NAME column, or the query throws.
			String fileName = null;
			try {
				android.content.ContentResolver contentResolver = getContentResolver();
				android.database.Cursor cursor = contentResolver.query(uri,
					new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
					null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
					if (nameIndex != -1) {
						fileName = cursor.getString(nameIndex);
						CUtils.LOGD(TAG, "ContentResolver에서 파일명 조회 성공: " + fileName);
					}
				}
				if (cursor != null) cursor.close();
			} catch (Exception e) {
				CUtils.LOGE(TAG, "ContentResolver 파일명 조회 실패: " + e.getMessage());
			}
			return fileName;
		}

		/**
		 * Setup Edge-to-Edge mode
		 * Uses EdgeToEdgeHelper for centralized configuration
		 */
		protected void setupEdgeToEdge() {
			// Does nothing until a WebView has been set. A fresh config is built on every call.
			if (mWebView != null) {
				EdgeToEdgeHelper.Config config = EdgeToEdgeHelper.Config.transparentBars();
				config.lightStatusBar = true; // White background requires dark icons
				EdgeToEdgeHelper.setupForWebView(this, mWebView, config);
				CUtils.LOGD(TAG, "EdgeToEdge setup completed");
			}
		}
	}
}
