/*
 * Drives social (SNS) login and hands the resulting credentials to the embedded web page. A
 * provider's sign-in result arrives in OnSNSResponse, which either resets the stored provider or
 * records it under the "SNS_LOGIN" preference and posts the URL-encoded uid to an OAuth endpoint
 * through NetworkTask. OnNetworkResult consumes the server reply: on success it pushes id and
 * password into the WebView as a DO_LOGIN call, on a registration reply it opens a clause page,
 * and otherwise it clears the provider. AutoLogin replays the stored provider, or falls back to
 * saved id and password, and "SNS_LOGIN" is the state shared by all of these steps.
 */
package com.dalvetra.commonlibrary.delegation;

import android.content.ContentValues;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dalvetra.commonlibrary.BaseGlobalApplication.AppManager;
import com.dalvetra.commonlibrary.app.AppManager.BaseMainActivity;
import com.dalvetra.commonlibrary.activity.Main2Activity;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.constants.Constants;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.commonlibrary.network.NetworkTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {

    private static final String TAG = "[WebSolterio] Login";
    private final BaseMainActivity baseMainActivity;

    public Login(BaseMainActivity baseMainActivity) {
        this.baseMainActivity = baseMainActivity;
    }

    private void OnLoginSuccess(int provider, String uid, boolean bSNSLogout) {
        // provider 5 (WeChat) 는 uid 를 nick 으로도 넘긴다
        OnLoginSuccess(provider, uid, provider==5 ? uid : "", bSNSLogout);
    }

    /**
     * The provider is stored before the request so that SendLoginToWebView, which reads
     * "SNS_LOGIN" later, reports the right provider, and AutoLogin can repeat the same sign-in; it
     * is reset to 0 only if encoding fails.
     */
    private void OnLoginSuccess(int provider, String uid, String nick, boolean bSNSLogout) {

        CUtils.SetPrefInt("SNS_LOGIN", provider);

        try {
            // Encodes the uid as form data, so for example "ab@c d" becomes "ab%40c+d" before it
            // is sent.
            uid = URLEncoder.encode(uid, "UTF-8");

            ContentValues values = new ContentValues();
            // Field a carries the encoded uid, w the provider number, c the nickname and r the
            // logout flag.
            values.put("a", uid);
            values.put("w", provider);
            values.put("c", nick);
            values.put("r", bSNSLogout?1:0); // sns로그아웃하면 1로

            RequestWeb(values);

            CUtils.LOGD(TAG, "Login values: "+values.toString());
        }
        catch (UnsupportedEncodingException e) {
            CUtils.SetPrefInt("SNS_LOGIN", 0);
        }
    }

    private void OnLoginFail() {
        CUtils.SetPrefInt("SNS_LOGIN", 0);
    }

    /**
     * The progress dialog opened here stays up until OnNetworkResult closes it in its finally
     * block.
     */
    private void RequestWeb(ContentValues values) {

        AppManager.shared().ShowProgressDialog(baseMainActivity.getString(R.string.SYSTEM_APP_WAITTING));

        String OAuthURLChina = "https://client.cn-portal.example/sns/mobile/oAuth.php";
        String OAuthURLOther = "https://client.portal.example/sns/mobile/oAuth.php";

        // Only the endpoint differs between the two branches; the values, activity and other task
        // arguments are the same.
        if(Constants.IsChina()) {
            NetworkTask networkTask = new NetworkTask(OAuthURLChina, values, baseMainActivity, 0, "");
            networkTask.execute();
        } else {
            NetworkTask networkTask = new NetworkTask(OAuthURLOther, values, baseMainActivity, 0, "");
            networkTask.execute();
        }
    }

    /**
     * Every path, including an empty reply and a JSON parse error, closes the progress dialog
     * through finally; a missing "errCode" or other key throws JSONException, whose message is
     * shown as a toast.
     */
    public void OnNetworkResult(String msg) {
        try {
            if (msg != null && !msg.isEmpty()) {

                JSONObject root = new JSONObject(msg);
                int errCode = root.getInt("errCode");

                if (errCode == 0) {
                    String id = root.getString("solterioID");
                    String pw = root.getString("solterioPW");

                    // Passing null for svr makes SendLoginToWebView fall back to the stored
                    // "SOLTERIO_SVR" value.
                    CUtils.SetPrefString("SOLTERIO_PW2", pw);

                    SendLoginToWebView(id, pw, null);
                } else if (errCode == 1) {
                    String u           = root.getString("u");
                    String w           = root.getString("w");
                    // w arrives as a string and is parsed to an int, so "5" selects the Chinese
                    // registration page and any other number selects the clause page.
                    String clause_url  = Integer.parseInt(w) == 5
                            ? "https://client.cn-portal.example/sns/mobile/register_ZHCN.html"
                            : "https://client.portal.example/sns/mobile/clause.html";

                    // The uid and provider are forwarded so the opened page can complete
                    // registration for this account.
                    Intent intent = new Intent(baseMainActivity, Main2Activity.class);
                    intent.putExtra("url", clause_url);
                    intent.putExtra("uid", u);
                    intent.putExtra("provider", w);

                    baseMainActivity.startActivity(intent);
                } else {
                    // Clearing the provider makes the next AutoLogin take the default id and
                    // password path instead of repeating this SNS sign-in.
                    CUtils.SetPrefInt("SNS_LOGIN", 0);

                    CUtils.ShowToast(baseMainActivity.getString(R.string.FAIL_SOLTERIO_INTERLOCK));
                }
            } else {
                CUtils.LOGD(TAG, "Server response is null or empty.");
                CUtils.ShowToast(baseMainActivity.getString(R.string.ERROR_SERVER_RESPONSE));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CUtils.ShowToast(e.getMessage());
        } finally {
            CUtils.LOGD(TAG, "OnNetworkResult");
            AppManager.shared().CloseProgressDialog();
        }
    }

    /**
     * Billing user info is cleared first, so it is reset even when no login is attempted below.
     */
    public void AutoLogin() {
        baseMainActivity.OnBillingSetUserInfo("","","");

        // 이건 자동 로그인 관련
        int login_pref = CUtils.GetPrefInt("SNS_LOGIN");
        // Value 0 and any unknown value fall to default regardless of its position in the switch;
        // values 1 to 5 restart the matching provider sign-in, whose result comes back through
        // OnSNSResponse.
        switch (login_pref) {
            default:
            {
                String id = CUtils.GetPrefString("SOLTERIO_ID");
                String pw = CUtils.GetPrefString("SOLTERIO_PW");
                String svr = CUtils.GetPrefString("SOLTERIO_SVR");

                // Login is sent only when both the stored id and password are non-empty; otherwise
                // AutoLogin does nothing more.
                if(!Objects.equals(id, "") && !Objects.equals(pw, "")) {
                    SendLoginToWebView(id, pw, svr);
                }
            }
            break;
            case 1:
            {
                baseMainActivity.SignInGoogle();
            }
            break;
            case 2:
            {
                baseMainActivity.SignInFB();
            }
            break;
            case 3:
            {
                baseMainActivity.SignInKAKAO();
            }
            break;
            case 4:
            {
                baseMainActivity.SignInNaver();
            }
            break;
            case 5:
            {
                baseMainActivity.SignInWeChat();
            }
            break;
        }
    }

    /**
     * Wraps id, pw, svr and the stored provider into a JSON string, then quotes that whole string
     * as a JavaScript literal, so the page receives text rather than an object, e.g.
     * OnRecvFromMobile("DO_LOGIN","{\"id\":\"u\",...}").
     */
    private void SendLoginToWebView(String id, String pw, String svr)
    {
        int sns = CUtils.GetPrefInt("SNS_LOGIN");
        if(svr==null) svr = CUtils.GetPrefString("SOLTERIO_SVR");

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", id);
        jsonObject.addProperty("pw", pw);
        jsonObject.addProperty("svr", svr);
        jsonObject.addProperty("provider", sns);

        Gson gson = new Gson();
        String jsonData = gson.toJson(jsonObject);
        String script = String.format("G_VAR.MAIN_APP.OnRecvFromMobile(%s,%s)", JSONObject.quote("DO_LOGIN"), JSONObject.quote(jsonData));

        baseMainActivity.getWebView().evaluateJavascript(script, null);
    }


    /**
     * JSONObject.quote escapes quotes and backslashes in both arguments, so arbitrary text can be
     * passed without breaking the script.
     */
    public void SendToWebView(String cmd, String param) {
        String strData = String.format("G_VAR.MAIN_APP.OnRecvFromMobile(%s,%s)", JSONObject.quote(cmd), JSONObject.quote(param));

        baseMainActivity.getWebView().evaluateJavascript(strData, null);
    }


    // 소셜 로그인 응답
    public void OnSNSResponse(int provider, boolean bSuccess, String uid) {
        // Providers 1 to 5 follow the same pattern: on failure uid carries an error text, replaced
        // by a default message when empty, shown in a dialog, and the stored provider is reset.
        if (provider == 1) {
            if (bSuccess) {
                OnLoginSuccess(1, uid,false);
            } else {
                if (uid == null || uid.isEmpty())
                    uid = "Google login failed";
                CUtils.LOGE(TAG,"SNS google not logined: " + uid);
                CUtils.showMsg(baseMainActivity, "Login Error", uid);
                OnLoginFail();
            }
        } else if (provider == 2) {
            if (bSuccess) {
                OnLoginSuccess(2, uid, false);
            } else {
                if (uid == null || uid.isEmpty())
                    uid = "Facebook login failed";
                CUtils.LOGE(TAG, "SNS facebook not logined: " + uid);
                CUtils.showMsg(baseMainActivity, "Login Error", uid);
                OnLoginFail();
            }
        } else if (provider == 3) {
            if (bSuccess) {
                OnLoginSuccess(3, uid, false);
            } else {
                if (uid == null || uid.isEmpty())
                    uid = "Kakao login failed";
                CUtils.LOGE(TAG,"SNS kakao not logined: " + uid);
                CUtils.showMsg(baseMainActivity, "Login Error", uid);
                OnLoginFail();
            }
        } else if (provider == 4) {
            if (bSuccess) {
                OnLoginSuccess(4, uid, false);
            } else {
                if (uid == null || uid.isEmpty())
                    uid = "Naver login failed";
                CUtils.LOGE(TAG,"SNS naver not logined: " + uid);
                CUtils.showMsg(baseMainActivity, "Login Error", uid);
                OnLoginFail();
            }
        } else if (provider == 5) {
            // 위쳇 로그인 응답이 왔으므로 이제 pip 모드가 되어도 된다.
            baseMainActivity.setWechatLoginInProgress(false);
            if (bSuccess) {
                OnLoginSuccess(5, uid, false);
            } else {
                if (uid == null || uid.isEmpty())
                    uid = "WeChat login failed";
                CUtils.LOGE(TAG, "SNS wechat not logined: " + uid);
                CUtils.showMsg(baseMainActivity, "Login Error", uid);
                OnLoginFail();
            }
        } else if (provider == 6) {
            // uid 에는 extInfo 값이 넘어온다.
            // 이 값을 기존 url에 붙여서 다시 로딩해 주면 적용된다.
            CUtils.LOGD(TAG, "PROVIDER_WECHAT_OPEN_LAUNCH_APP extInfo:" + uid);
            // 새로 들어온 extInfo 값으로 갱신한다.
            if(uid != null && !uid.equals("undefined"))
                baseMainActivity.setExecQuery(uid);
            String newUrl = baseMainActivity.getWebView().getUrl() + "&" + baseMainActivity.getExecQuery();
            CUtils.LOGD(TAG, "newUrl:" + newUrl);
            // clearCache(false) clears only the in-memory cache, leaving disk files, before the
            // rebuilt URL is loaded.
            baseMainActivity.getWebView().clearCache(false);
            baseMainActivity.getWebView().loadUrl(newUrl);
        }
    }
}
