/*
 * Drives login for the WebView app, where SNS sign-in results or stored credentials end in a
 * DO_LOGIN call into the page. A successful SNS sign-in stores the provider code under SNS_LOGIN
 * and posts the encoded ID to the auth endpoint behind a progress dialog. OnNetworkResult turns
 * the reply into a WebView login, a terms-agreement screen or an error message. AutoLogin picks
 * its route from the stored SNS_LOGIN value, and the SOLTERIO_ID, SOLTERIO_PW and SOLTERIO_SVR
 * preferences feed the direct path.
 */
package com.dalvetra.commonlibrary.login;

import android.content.ContentValues;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.activity.SnsTermsAgreementActivity;
import com.dalvetra.commonlibrary.app.AppManager;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.network.NetworkTask;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {

    private static final String TAG = "[WebSolterio] Login";

    private final AppManager.BaseMainActivity baseMainActivity;


    public Login(AppManager.BaseMainActivity baseMainActivity) {
        this.baseMainActivity = baseMainActivity;
    }

    private void OnLoginSuccess(int provider, String id, boolean reg) {
        // Only WeChat (provider 5) repeats the ID in the extra field; every other provider sends
        // an empty extra.
        String extra = "";
        if (provider == 5)      // WeChat
            extra = id;
        OnLoginSuccess(provider, id, extra, reg);
    }
    private void OnLoginSuccess(int provider, String id, String extra, boolean reg) {
        // The provider is stored before the request, so SendLoginToWebView reads it when the reply
        // succeeds; it is reset to 0 if encoding fails.
        CUtils.SetPrefInt("SNS_LOGIN", provider);
        try {
            // URL-encodes the ID, so spaces become plus signs and other reserved characters become
            // percent escapes; UTF-8 is a standard charset, so the catch branch only undoes the
            // stored provider and stops.
            id = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CUtils.SetPrefInt("SNS_LOGIN", 0);
            return;
        }

        // Request fields: a holds the encoded ID, w the provider code, c the extra, r the
        // registration flag as 1 or 0, and p the app package name.
        ContentValues values = new ContentValues();
        values.put("a", id);
        values.put("w", provider);
        values.put("c", extra);
        values.put("r", reg ? 1 : 0);
        values.put("p", baseMainActivity.getPackageName());

        RequestWeb(values);

        CUtils.LOGD(TAG, "Login values: " + values.toString());
    }

    private void OnLoginFail() {
        CUtils.SetPrefInt("SNS_LOGIN", 0);
    }

    private void RequestWeb(ContentValues values) {
        // The dialog opened here is closed in the finally block of OnNetworkResult, on every path
        // through that method.
        BaseGlobalApplication.AppManager.shared().ShowProgressDialog( baseMainActivity.getString(R.string.SYSTEM_APP_WAITTING) );

        // The auth endpoint is chosen by region: one host when Constants.IsChina() is true, the
        // other host otherwise.
        String url = Constants.IsChina() ? "https://api.cn-portal.example/client/mobile/loginsns/auth.php"
                : "https://www.baduk-portal.example/client/mobile/loginsns/auth.php";
        CUtils.LOGD(TAG, "▶ RequestWeb URL: " + url + " [POST]");
        CUtils.LOGD(TAG, "▶ RequestWeb Params: " + values.toString());
        new NetworkTask(url, values, baseMainActivity, 0, "", false).execute();
    }

    public void OnNetworkResult(String result) {
        try {
            CUtils.LOGD(TAG, "◀ OnNetworkResult length: " + (result == null ? 0 : result.length()));

            // An empty or null reply falls back to the cached ID and password when both are
            // non-empty, passing a null server so the stored server is used; otherwise it shows a
            // toast. The finally block still closes the dialog after this return.
            if (result == null || result.isEmpty()) {
                // 서버가 닉네임 non-UTF-8 문자 포함 등 인코딩 실패로 json_encode() false 반환 시 발생

                CUtils.LOGE(TAG, "◀ OnNetworkResult: empty response — nickname non-UTF-8 인코딩으로 인한 서버 json_encode 실패 추정");

                String cachedSolterioId = CUtils.GetPrefString("SOLTERIO_ID");
                String cachedSolterioPw  = CUtils.GetPrefString("SOLTERIO_PW");

                if (!cachedSolterioId.isEmpty() && !cachedSolterioPw.isEmpty()) {
                    CUtils.LOGD(TAG, "◀ OnNetworkResult: 캐시된 자격증명으로 fallback, id=" + cachedSolterioId);
                    SendLoginToWebView(cachedSolterioId, cachedSolterioPw, null);
                } else {
                    CUtils.ShowToast( baseMainActivity.getString(R.string.ERROR_SERVER_RESPONSE) );
                }

                return;
            }

            // 서버 경고 메시지가 JSON 앞에 섞이는 경우 대비:
            // 첫 '{' 앞에 있는 비JSON 텍스트를 제거 (로그만 남김)
            String jsonStr = result;
            // Text before the first brace is dropped, for example NOTICE{"errCode":0} has its
            // brace at index 6 and parses from there; no brace at all shows the raw reply and
            // stops.
            int jsonStart = result.indexOf('{');
            if (jsonStart < 0) {
                CUtils.LOGE(TAG, "◀ OnNetworkResult: no JSON in response → " + result);
                CUtils.showMsg(baseMainActivity, "Login Error", "[no JSON]\n" + result);
                return;
            } else if (jsonStart > 0) {
                CUtils.LOGE(TAG, "◀ OnNetworkResult: server warning before JSON → " + result.substring(0, jsonStart));
                jsonStr = result.substring(jsonStart);
            }

            JSONObject jsonObject = new JSONObject(jsonStr);

            // getInt throws JSONException when errCode is missing or not numeric, which lands in
            // the catch below.
            int errCode = jsonObject.getInt("errCode");
            CUtils.LOGD(TAG, "◀ OnNetworkResult: errCode=" + errCode);
            // On success the password is kept under SOLTERIO_PW2, and the login goes to the page
            // with a null server, so the stored server is used.
            if( errCode == 0 ) {      // 0 : login success
                String id     = jsonObject.getString("solterioID");
                String pw     = jsonObject.getString("solterioPW");

                CUtils.LOGD(TAG, "◀ OnNetworkResult: login success, solterioID=" + id);
                CUtils.SetPrefString("SOLTERIO_PW2", pw);

                SendLoginToWebView(id, pw, null);
            } else if( errCode == 1 ) {      // 1 : Member Join is required (only SNS login)
                String u  = jsonObject.getString("u");
                String w    = jsonObject.getString("w");

                CUtils.LOGD(TAG, "◀ OnNetworkResult: errCode=1 (약관 동의 필요), u=" + u + ", w=" + w);

                Intent termsIntent = new Intent(baseMainActivity, SnsTermsAgreementActivity.class);

                // w must be a numeric string; Integer.parseInt throws NumberFormatException
                // otherwise, which the JSONException catch does not handle, though the finally
                // block still runs.
                int iw = Integer.parseInt(w);
                // WeChat gets the join-register page on the China host, and every other provider
                // gets the clause page; the provider extra keeps the original string form.
                if(iw == 5) {      // WeChat
                    termsIntent.putExtra("url", "https://api.cn-portal.example/client/mobile/member/join_register.php" );
                } else {
                    termsIntent.putExtra("url", "https://www.baduk-portal.example/client/mobile/member/clause.php" );
                }

                termsIntent.putExtra("uid", u);
                termsIntent.putExtra("provider", w);

                baseMainActivity.startActivity( termsIntent );
            } else {
                // 기타 에러
                String desc = jsonObject.optString("errDesc", "unknown error");
                CUtils.LOGE(TAG, "◀ OnNetworkResult: login failed errCode=" + errCode + ", errDesc=" + desc);
                CUtils.SetPrefInt("SNS_LOGIN", 0); // 실패로 판단
                CUtils.showMsg(baseMainActivity, "Login Error [" + errCode + "]", desc);
            }
        } catch (JSONException e) {
            CUtils.LOGE(TAG, "◀ OnNetworkResult: JSON parse error, ex=" + e.getMessage());
            e.printStackTrace();
            // Parse failures show the exception message followed by the raw reply.
            CUtils.showMsg(baseMainActivity, "Login Error (JSON)", e.getMessage() + "\n\nraw:\n" + result);
        } finally {
            BaseGlobalApplication.AppManager.shared().CloseProgressDialog();
        }
    }

    public void AutoLoginDirectOnly() {
        // Runs only when no SNS provider is stored, and logs in only when both the ID and the
        // password are non-empty; otherwise the empty branch does nothing.
        if( CUtils.GetPrefInt("SNS_LOGIN") != 0 ) return;

        String id   = CUtils.GetPrefString("SOLTERIO_ID");
        String pw   = CUtils.GetPrefString("SOLTERIO_PW");
        String svr  = CUtils.GetPrefString("SOLTERIO_SVR");

        if( Objects.equals(id, "") || Objects.equals(pw, "") )
            ;
        else
            SendLoginToWebView(id, pw, svr);
    }

    public void AutoLogin() {
        // Clean up user ID of baseMainActivity
        baseMainActivity.OnBillingSetUserInfo("", "", "");
        switch( CUtils.GetPrefInt("SNS_LOGIN") ) {
            // The default branch covers 0 and any unknown stored value, logging in with the stored
            // credentials when both the ID and the password are present.
            default : {     // Solterio
                String id   = CUtils.GetPrefString("SOLTERIO_ID");
                String pw   = CUtils.GetPrefString("SOLTERIO_PW");
                String svr  = CUtils.GetPrefString("SOLTERIO_SVR");

                if( Objects.equals(id, "") || Objects.equals(pw, "") )
                    ;
                else
                    SendLoginToWebView(id, pw, svr);
            }
            break;
            // Providers 1 to 4 each restart their own SNS sign-in on the activity instead of using
            // stored credentials.
            case 1 :        // Google
                baseMainActivity.SignInGoogle();
                break;
            case 2 :        // Facebook
                baseMainActivity.SignInFB();
                break;
            case 3 :        // Kakao
                baseMainActivity.SignInKAKAO();
                break;
            case 4 :        // Naver
                baseMainActivity.SignInNaver();
                break;
            // WeChat reuses the stored credentials when both are present, and only starts a new
            // WeChat sign-in when one is missing.
            case 5 : {      // WeChat
                String id   = CUtils.GetPrefString("SOLTERIO_ID");
                String pw   = CUtils.GetPrefString("SOLTERIO_PW");
                String svr  = CUtils.GetPrefString("SOLTERIO_SVR");

                if( Objects.equals(id, "") || Objects.equals(pw, "") )
                    baseMainActivity.SignInWeChat();
                else
                    SendLoginToWebView(id, pw, svr);
            }
        }
    }

    private void SendLoginToWebView(String id, String pw, String svr) {
        int provider = CUtils.GetPrefInt("SNS_LOGIN");

        // A null server means the stored SOLTERIO_SVR value is used; the provider always comes
        // from the SNS_LOGIN preference.
        if( svr == null ) svr = CUtils.GetPrefString("SOLTERIO_SVR");

        JsonObject jo = new JsonObject();
        jo.addProperty("id", id);
        jo.addProperty("pw", pw);
        jo.addProperty("svr", svr);
        jo.addProperty("provider", provider);

        Gson gson = new Gson();

        String data = String.format("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('%s','%s')", "DO_LOGIN", toJsStringContent(gson.toJson(jo)));
        baseMainActivity.getWebView().loadUrl( data );
    }

    public void SendToWebView(String cmd, String data) {
        // Both the command and the data are escaped the same way as the login payload before being
        // placed in the script URL.
        data = String.format("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('%s','%s')", toJsStringContent(cmd), toJsStringContent(data));
        baseMainActivity.getWebView().loadUrl( data );
    }

    /**
     * Gson's JSON form of a string is its quoted literal, so cutting the first and last characters
     * leaves only the escaped body; a null value becomes the text null.
     */
    private static String toJsStringContent(String value) {
        if (value == null) return "null";
        String json = new Gson().toJson(value);
        return json.substring(1, json.length() - 1);
    }

    /**
     * Providers 1 to 5 follow one pattern: success forwards the ID with reg false, and failure
     * shows the given text, or a default naming the provider, then resets SNS_LOGIN.
     */
    public void OnSNSResponse(int provider, boolean result, String str) {
        if( provider == 1 ) {         // Google
            if( result ) {
                OnLoginSuccess(provider, str, false);
            } else {
                String msg = (str != null && !str.isEmpty()) ? str : "Google login failed";
                CUtils.LOGE(TAG, "SNS google not logined: " + msg);
                CUtils.showMsg(baseMainActivity, "Login Error", msg);
                OnLoginFail();
            }
        } else if( provider == 2 ) {        // Facebook
            if( result ) {
                OnLoginSuccess(provider, str, false);
            } else {
                String msg = (str != null && !str.isEmpty()) ? str : "Facebook login failed";
                CUtils.LOGE(TAG, "SNS facebook not logined: " + msg);
                CUtils.showMsg(baseMainActivity, "Login Error", msg);
                OnLoginFail();
            }
        } else if( provider == 3 ) {        // Kakao
            if( result ) {
                OnLoginSuccess(provider, str, false);
            } else {
                String msg = (str != null && !str.isEmpty()) ? str : "Kakao login failed";
                CUtils.LOGE(TAG, "SNS kakao not logined: " + msg);
                CUtils.showMsg(baseMainActivity, "Login Error", msg);
                OnLoginFail();
            }
        } else if( provider == 4 ) {        // Naver
            if( result ) {
                OnLoginSuccess(provider, str, false);
            } else {
                String msg = (str != null && !str.isEmpty()) ? str : "Naver login failed";
                CUtils.LOGE(TAG, "SNS naver not logined: " + msg);
                CUtils.showMsg(baseMainActivity, "Login Error", msg);
                OnLoginFail();
            }
        } else if( provider == 5 ) {        // WeChat
            // The WeChat in-progress flag is cleared before either outcome is handled.
            baseMainActivity.setWechatLoginInProgress(false);        // Auth 응답 도착
            if( result ) {
                OnLoginSuccess(provider, str, false);
            } else {
                String msg = (str != null && !str.isEmpty()) ? str : "WeChat login failed";
                CUtils.LOGE(TAG, "SNS wechat not logined: " + msg);
                CUtils.showMsg(baseMainActivity, "Login Error", msg);
                OnLoginFail();
            }
        } else if( provider == 6 ) {        // WECHAT OPEN LAUNCH APP
            CUtils.LOGD(TAG, "PROVIDER_WECHAT_OPEN_LAUNCH_APP extInfo:" + str);
            if( str != null && !str.equals("undefined") ) {
                baseMainActivity.setExecQuery( str );
            }

            // The query is appended with an ampersand, for example .../index?x=1 with a=b becomes
            // .../index?x=1&a=b.
            String newUrl = baseMainActivity.getWebView().getUrl() + "&" + baseMainActivity.getExecQuery();
            CUtils.LOGD(TAG, "newUrl:" + newUrl);

            // clearCache(false) clears the WebView cache but leaves disk files in place, before
            // the reload.
            baseMainActivity.getWebView().clearCache(false);
            baseMainActivity.getWebView().loadUrl(newUrl);
        }
    }
}
