/*
 * WebChromeClient that shows JavaScript alert and confirm calls as native dialogs with a Holo
 * light theme and localized button labels. The dialogs are not cancelable, so the page's JsResult
 * is settled through a button. If a dialog cannot be shown, the message appears as a toast and the
 * result is confirmed. Console messages are reported as handled.
 */
package com.tnkfactory.ad.pub;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * toast 를 대신해서 alert 다이얼로그로 변환
 *
 */
public final class AlertChromeClient extends WebChromeClient {

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {

        Context context = view.getContext();

        // Each JsResult must be confirmed or cancelled, otherwise the page's script stays blocked
        // waiting for it.
        AlertResultHandler handler = new AlertResultHandler(result);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
            builder.setTitle(null);
            builder.setMessage(message);

            String str_btn_ok = LocalizedStrings.getInstance().ok;
            builder.setPositiveButton(str_btn_ok, handler);
            builder.setCancelable(false);
            builder.show();
        } catch (Throwable e) {
            // If the dialog cannot be built or shown, the message falls back to a toast and the
            // result is confirmed so the page continues.
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            handler.result.confirm();
        }

        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

        Context context = view.getContext();

        ConfirmPositiveHandler posHandler = new ConfirmPositiveHandler(result);
        ConfirmNegativeHandler negHandler = new ConfirmNegativeHandler(result);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
            builder.setTitle(null);
            builder.setMessage(message);
            String str_btn_ok = LocalizedStrings.getInstance().ok;
            String str_btn_cancel = LocalizedStrings.getInstance().cancel;
            builder.setPositiveButton(str_btn_ok, posHandler);
            builder.setNegativeButton(str_btn_cancel, negHandler);
            builder.setCancelable(false);
            builder.show();
        } catch (Throwable e) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            // On failure, the confirm counts as accepted.
            posHandler.result.confirm();
        }

        return true;
    }

    /**
     * Returning true marks every console message as handled by this client.
     */
    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return true;
    }
}
