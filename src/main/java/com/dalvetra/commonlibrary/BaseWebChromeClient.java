/*
 * Opens each window a page requests in a WebView shown inside a Dialog on the Activity held by the
 * AppManager singleton. A single field keeps one Dialog: a new popup dismisses the previous one,
 * dismissing a Dialog destroys its WebView, and a window close from the popup dismisses its Dialog
 * only while that Dialog is still the current one. JavaScript alerts become toasts, and
 * CloseDialog and isDialogShowing let the owner close or query the popup.
 */
package com.dalvetra.commonlibrary;

import android.app.Dialog;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvetra.commonlibrary.BaseGlobalApplication.AppManager;
import com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity;
import com.dalvetra.commonlibrary.utils.CUtils;

/**
 * 팝업 창을 Dialog 로 표시하는 WebChromeClient
 */
public class BaseWebChromeClient extends WebChromeClient {
    private static final String TAG = "BaseWebChromeClient";
    
    /**
     * Passed to each popup's BaseWVClient and returned by getBaseMainActivity.
     */
    private final BaseMainActivity baseMainActivity;
    /**
     * Dialog of the current popup, or null when none is open.
     */
    private Dialog mDialog = null;
    
    public BaseWebChromeClient(BaseMainActivity activity) {
        this.baseMainActivity = activity;
        CUtils.LOGD(TAG, "BaseWebChromeClient 생성 완료");
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        CUtils.LOGD(TAG, "팝업 웹뷰 생성 시작");
        
        try {
            // Child views of the requesting WebView are cleared, while the popup itself goes into
            // the Dialog, not into view.
            view.removeAllViews();
            WebView newWebView = new WebView(AppManager.shared().GetActivity());
            WebSettings settings = newWebView.getSettings();

            // 기본 WebView 설정
            CUtils.DefaultWebSettings(newWebView, settings);
            newWebView.clearCache(false);
            // This client is replaced below by one that only handles window close.
            newWebView.setWebChromeClient(this);
            
            // BaseWVClient 를 사용하여 SGF 처리 지원
            newWebView.setWebViewClient(new BaseWVClient(baseMainActivity, baseMainActivity.getApplicationContext(), this));
            
            CUtils.LOGD(TAG, "팝업 웹뷰에 SGF 저장 기능 활성화 완료");

            // Dialog로 팝업 창 표시
            if (mDialog != null) {
                // Dismissing the previous Dialog fires its listener, which destroys that popup's
                // WebView.
                mDialog.dismiss();
            }
            
            mDialog = new Dialog(AppManager.shared().GetActivity());
            mDialog.setContentView(newWebView);
            // 다이얼로그가 닫히면 팝업 웹뷰도 해제
            mDialog.setOnDismissListener(d -> newWebView.destroy());
            mDialog.show();
            final Dialog popupDialog = mDialog;

            // 팝업 웹뷰의 WebChromeClient 설정 (창 닫기 처리)
            newWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView closeWindow) {
                    CUtils.LOGD(TAG, "팝업 웹뷰 닫기 요청");
                    // The field is shared with later popups, so only the popup whose Dialog is
                    // still current dismisses it; an older one was dismissed when replaced.
                    if (mDialog == popupDialog) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            });

            // WebViewTransport 설정
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            
            CUtils.LOGD(TAG, "팝업 웹뷰 생성 완료");
            return true;
            
        } catch (Exception e) {
            // Any exception is logged, and returning false tells WebView that no window was
            // created.
            CUtils.LOGE(TAG, "팝업 웹뷰 생성 실패: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        CUtils.LOGD(TAG, "JavaScript Alert: " + message);
        // The alert is confirmed at once so the script continues, and returning true suppresses
        // WebView's own dialog.
        CUtils.ShowToast(message);
        result.confirm();
        return true;
    }
    
    /**
     * 다이얼로그 수동 닫기
     */
    public void CloseDialog() {
        // An exception from dismiss is logged and swallowed, and mDialog then keeps its value.
        try {
            if (mDialog != null) {
                CUtils.LOGD(TAG, "다이얼로그 닫기");
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {
            CUtils.LOGE(TAG, "다이얼로그 닫기 실패: " + e.getMessage());
        }
    }
    
    /**
     * 다이얼로그가 표시 중인지 확인
     */
    public boolean isDialogShowing() {
        return mDialog != null && mDialog.isShowing();
    }
    
    /**
     * 연결된 BaseMainActivity 반환
     */
    public BaseMainActivity getBaseMainActivity() {
        return baseMainActivity;
    }
}
