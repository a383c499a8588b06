/*
 * Handles pop-up windows and JavaScript alerts for a WebView. When a page opens a new window,
 * onCreateWindow builds a fresh WebView and wraps it in a Dialog on the activity that the app's
 * AppManager currently returns. It then hands that WebView back to the page through the
 * WebViewTransport in the result message. The open popup is kept in mDialog, so only one is
 * tracked at a time: opening another dismisses the previous one, and each dialog's dismiss
 * listener destroys its own WebView. CloseDialog and isDialogShowing let other code close or query
 * that shared dialog.
 */
package com.dalvetra.commonlibrary.webview;

import android.app.Dialog;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.utils.CUtils;

public class BaseWebChromeClient extends WebChromeClient {

    private static final String TAG = "[WebSolterio] " + BaseWebChromeClient.class.getSimpleName();
    private final AppManager.BaseMainActivity baseMainActivity;
    /**
     * Null when no popup is open. onCreateWindow replaces it each time, and CloseDialog or the
     * popup's onCloseWindow clears it.
     */
    private Dialog mDialog = null;

    public BaseWebChromeClient(AppManager.BaseMainActivity baseMainActivity) {
        this.baseMainActivity = baseMainActivity;
        CUtils.LOGD(TAG, "BaseWebChromeClient 생성 완료");
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        CUtils.LOGD(TAG, "팝업 웹뷰 생성 시작");
        try {
            view.removeAllViews();
            WebView newWebView = new WebView(BaseGlobalApplication.AppManager.shared().GetActivity());
            CUtils.DefaultWebSettings(newWebView, newWebView.getSettings());
            newWebView.clearCache(false);
            newWebView.setWebChromeClient(this);
            newWebView.setWebViewClient(new BaseWVClient(baseMainActivity, baseMainActivity.getApplicationContext(), this));
            CUtils.LOGD(TAG, "팝업 웹뷰에 SGF 저장 기능 활성화 완료");

            // Dismissing the old dialog fires its listener, which destroys the previous popup
            // WebView before the new dialog takes the field.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = new Dialog(BaseGlobalApplication.AppManager.shared().GetActivity());
            mDialog.setContentView(newWebView);
            // 다이얼로그가 닫히면 팝업 웹뷰도 해제
            mDialog.setOnDismissListener(d -> newWebView.destroy());
            mDialog.show();
            final Dialog popupDialog = mDialog;

            // Closing from script dismisses the dialog and clears mDialog, so isDialogShowing then
            // returns false; an older popup whose dialog was already replaced leaves the current one.
            newWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    CUtils.LOGD(TAG, "팝업 웹뷰 닫기 요청");
                    if (mDialog == popupDialog) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            });

            // The message object carries the transport that links the new WebView to the page's
            // window request, so setWebView has to come before sendToTarget.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            CUtils.LOGD(TAG, "팝업 웹뷰 생성 완료");
            // Returning true reports that a window was created. Any exception on the way returns
            // false, and the page gets no popup.
            return true;
        } catch (Exception e) {
            CUtils.LOGE(TAG, "팝업 웹뷰 생성 실패: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        CUtils.LOGD(TAG, "JavaScript Alert: " + message);
        CUtils.ShowToast(message);
        result.confirm();
        return true;
    }

    public void CloseDialog() {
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

    public boolean isDialogShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public AppManager.BaseMainActivity getBaseMainActivity() {
        return baseMainActivity;
    }
}
