/*
 * Wraps the WeChat Open SDK for login and link sharing as one process-wide object. Init stores the
 * activity, the response dispatcher and the app id, then creates and registers the SDK api and the
 * QR-code OAuth helper; OnCreate is the entry activity's path, which initialises again when the
 * api is missing and hands its intent to the SDK, whose callbacks come back through mHandler to
 * OnReq and OnResp. SignIn either asks the installed app for an auth code or fetches an SDK
 * ticket, signs it and starts QR-code login, and both routes end in OnLoginResultWeChat. Share
 * stores decoded fields that ShareWeb sends after an optional background thumbnail download.
 */
package com.dalvetra.libwechat;

import static com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.login.ISnsResponse;
import com.dalvetra.commonlibrary.network.INetworkTask;
import com.dalvetra.commonlibrary.network.NetworkTask;
import com.dalvetra.commonlibrary.utils.CUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class CSNSWechat {
    private static final String TAG = "[WebSolterio] CSNSWechat";
    private IWXAPI mWxApi;
    private Activity mAct = null;
    /**
     * Receives login results and message ext info; it is null when the entry activity initialised
     * the object, and then login results are dropped and ext info relaunches mMainIntent.
     */
    private ISnsResponse mDispatcher = null;
    private String mAccessToken = "";
    private boolean bLogin = false;
    private String mCode = "";
    private  QRCode mDlgQRCode;

    /**
     * The activity the SDK delivered its intent to; OnResp finishes it when a login or share
     * response arrives.
     */
    private Activity mActEntry = null;
    /**
     * Set only when OnCreate had to initialise; OnReq relies on it whenever mDispatcher is null.
     */
    private Intent mMainIntent = null;

    private String mWechatAppId = "";

    /**
     * These share fields are filled by Share and read later by ShareText, ShareWeb and ShareWebEx,
     * so a share has to go through Share first.
     */
    private String mTitle = "";
    private String mImgUrl = "";
    private String mDesc = "";
    private String mShareUrl = "";
    private String mSubType = "";
    /**
     * Created with the looper of the thread that first loads this class; it carries the downloaded
     * thumbnail from the worker thread back to ShareWeb.
     */
    private final MyHandler mShareHandler = new MyHandler(this);
    private final static String WX_AUTH_STATE = "wechat_sdk_demo_test";
    private final static int THUMB_SIZE = 150;     // thumbnail side, keeps thumbData within WeChat's 64 KB

    /**
     * QR-code login helper, used only when the WeChat app is not installed.
     */
    private IDiffDevOAuth mOAuth;
    private MyOAuth mMyOAuth = new MyOAuth();
    private MyNetwork mMyNetwork = new MyNetwork();

    // Forwards WeChat SDK callbacks to this class
    public IWXAPIEventHandler mHandler = new IWXAPIEventHandler() {
        @Override
        public void onReq(BaseReq req) {
            CSNSWechat.this.OnReq(req);
        }

        @Override
        public void onResp(BaseResp resp) {
            CSNSWechat.this.OnResp(resp);
        }
    };

    /**
     * WeChat Implementation
     */
    // Implement a singleton
    private static final CSNSWechat instance = new CSNSWechat();
    private CSNSWechat()
    {
    }
    // Call-aside instance
    public static CSNSWechat shared()
    {
        return instance;
    }

    public void Init(Activity activity, ISnsResponse dispatcher, String appId)
    {
        CUtils.LOGD(TAG, "Init");
        mAct = activity;
        mDispatcher = dispatcher;
        mWechatAppId = appId;
        InitWeChat();
    }

    public void OnCreate(Activity act, Intent intent, String appId) {
        CUtils.LOGD(TAG, "OnCreate");
        mActEntry = act;

        // With no api yet, the singleton is initialised from the entry activity with a null
        // dispatcher, which sends later results down the no-dispatcher paths.
        if(CSNSWechat.shared().getAPI() == null){
            CUtils.LOGD(TAG, "initialize failed.");
            CSNSWechat.shared().Init(act, null, appId);
            mMainIntent = intent;

            if(CSNSWechat.shared().getAPI() != null)
            {
                CSNSWechat.shared().getAPI().handleIntent(mActEntry.getIntent(), mHandler);
            }
        }
        else
        {
            CSNSWechat.shared().getAPI().handleIntent(mActEntry.getIntent(), mHandler);
        }
    }

    /**-------------- WeChat Related --------------**/
    public IWXAPI getAPI()
    {
        return mWxApi;
    }

    private void InitWeChat()
    {
        CUtils.LOGD(TAG, "InitWeChat");

        // The third argument false turns off signature checking in createWXAPI.
        mWxApi = WXAPIFactory.createWXAPI(mAct, mWechatAppId, false);
        mWxApi.registerApp(mWechatAppId);

        mOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
    }

    public void OnReq(BaseReq req) {
        CUtils.LOGD(TAG, "OnReq");

        // goToShowMsg finishes the entry activity, and the block below then reads the same message
        // again for its ext info.
        switch (req.getType()) {
            case COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }
        // ------------------------------
        // --- Process extra information
        // ------------------------------
        if(!(req.getType() == COMMAND_SHOWMESSAGE_FROM_WX && req instanceof ShowMessageFromWX.Req))
        {
            return;
        }

        ShowMessageFromWX.Req showReq = (ShowMessageFromWX.Req) req;
        WXMediaMessage wxMsg = showReq.message;

        String extInfo = wxMsg.messageExt;
        CUtils.LOGD(TAG, "COMMAND_GETMESSAGE_FROM_WX extInfo:" + extInfo);

        // Without a dispatcher the ext info travels as the wechat_extInfo extra of the saved main
        // intent; with one it is sent as response type 6.
        if(mDispatcher == null)
        {
            CUtils.LOGD(TAG, "OnReq, mDispatcher == null, start Main");
            mMainIntent.putExtra("wechat_extInfo", extInfo);
            mActEntry.startActivity(mMainIntent);
        }
        else
        {
            CUtils.LOGD(TAG, "OnReq, mDispatcher.OnSNSResponse 호출");
            mDispatcher.OnSNSResponse(6, true, extInfo);
        }
    }
    /**
     * Login responses carry an auth code; share responses only close the entry activity when one
     * is set.
     */
    public void OnResp(BaseResp resp) {

        CUtils.LOGD(TAG, "OnResp");

        if (resp instanceof SendAuth.Resp)
        {
            SendAuth.Resp newResp = (SendAuth.Resp)resp;
            // Only ERR_OK carries a code; denial, cancel (which falls through to default) and any
            // other error all report failure with an empty code.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    shared().OnLoginResultWeChat(true, newResp.code);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    // 권한 거부
                    shared().OnLoginResultWeChat(false, "");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    // 사용자 취소
                default:
                    shared().OnLoginResultWeChat(false, "");
                    break;
            }
            // The entry activity is finished after every login response, whatever the result.
            this.mActEntry.finish();
        }
        else if (resp instanceof SendMessageToWX.Resp)
        {
            if(mActEntry != null)
            {
                mActEntry.finish();
            }
        }
    }

    //Process ShowMessageFromWX
    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        WXMediaMessage wxMsg = showReq.message;
        // The cast expects the shown message to hold an app-extend object.
        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

        StringBuffer msg = new StringBuffer();
        msg.append("description: ");
        msg.append(wxMsg.description);
        msg.append("\n");
        msg.append("extInfo: ");
        msg.append(obj.extInfo);
        msg.append("\n");
        msg.append("filePath: ");
        msg.append(obj.filePath);

        // The entry activity is finished without sending any reply to the request.
        CSNSWechat.shared().mActEntry.finish();
    }
    private void goToGetMsg() {
    }
    /**-------------- Connect --------------**/
    public boolean IsLogin() {
        // True only after a successful login reached a dispatcher; SignOut just clears this flag.
        if(bLogin) return true;
        return false;
    }
    public void SignIn()
    {
        // With the app installed, login goes through the app and returns via OnResp; without it,
        // the ticket request below leads to MyNetwork and then to QR-code login.
        if(mWxApi.isWXAppInstalled())
        {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = WX_AUTH_STATE;
            mWxApi.sendReq(req);
        }
        else
        {
            // No WeChat app: request an SDK ticket for QR code login
            ContentValues param = new ContentValues();
            String url = "https://client.example/sns/mobile/WeChatSDKTicket.php?appid=" + mWechatAppId;
            NetworkTask task = new NetworkTask(url, param, mMyNetwork, 0, "");
            task.execute();
        }
    }
    public void SignOut()
    {
        bLogin = false;
    }
    /**
     * Both login routes end here; results go to the dispatcher as type 5, with the code on success
     * and an empty string on failure.
     */
    public void OnLoginResultWeChat(boolean ok, String code)
    {
        if(mDispatcher == null)
        {
            // Started by WeChat in a new process: no login of this process waits for the result
            CUtils.LOGD(TAG, "OnLoginResultWeChat, mDispatcher == null");
            return;
        }
        if(ok)
        {
            bLogin = true;
            mDispatcher.OnSNSResponse(5, true, code);
        }
        else
        {
            mDispatcher.OnSNSResponse(5, false, "");
        }
    }
    // Send web text and image (Friend or timeline)
    public void Share(String title, String imgUrl, String desc, String shareBtnCaption, String targetUrl, String subType)
    {
        // All five arguments must be non-null URL-encoded strings; UTF-8 is always supported, so
        // the empty catch does not run in practice.
        try
        {
            mTitle = URLDecoder.decode(title, "UTF-8");
            mImgUrl = URLDecoder.decode(imgUrl, "UTF-8");
            mDesc = URLDecoder.decode(desc, "UTF-8");
            mShareUrl = URLDecoder.decode(targetUrl, "UTF-8");
            mSubType = URLDecoder.decode(subType, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {}
        ShareWebEx();
    }
    // Send text
    public void ShareText() {
        // Text object
        WXTextObject textObj = new WXTextObject();
        textObj.text = mTitle;

        // Media object
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = mDesc;

        // Send request message
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds labels the request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Only the subtype "moments" sends to the timeline; any other value keeps the SDK's
        // default scene.
        if(mSubType.equals("moments"))
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        mWxApi.sendReq(req);
    }
    // Send web text and image
    public void ShareWeb(byte[] imgBytes) {
        // Web object
        WXWebpageObject web = new WXWebpageObject();
        web.webpageUrl = mShareUrl;

        // Media object
        WXMediaMessage msg = new WXMediaMessage(web);
        msg.title = mTitle;
        msg.description = mDesc;
        // A null thumbnail, as from an undecodable download, sends the page without an image.
        if(imgBytes != null)
            msg.thumbData = imgBytes;

        // Send request message
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        if(mSubType.equals("moments"))
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        req.userOpenId = mWechatAppId;

        mWxApi.sendReq(req);
    }
    public void ShareWebEx() {

        // An empty image url uses the bundled WeChat icon, encoded as JPEG at quality 20, and
        // shares at once on the calling thread.
        if(mImgUrl.equals(""))
        {
            Bitmap bmp = BitmapFactory.decodeResource(mAct.getResources(), com.dalvetra.commonlibrary.R.drawable.ic_wechat_zhcn);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 20, baos);
            ShareWeb(baos.toByteArray());
            return;
        }

        final String imgUrl = mImgUrl;

        // Android forbids network reads on the main thread, so the download runs on a new thread
        // and the result comes back through mShareHandler as message what=1.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    URL pictureUrl = new URL(imgUrl);
                    final Bitmap bmp = BitmapFactory.decodeStream(pictureUrl.openConnection().getInputStream());
                    System.out.print("ok");

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The image is scaled to 150 x 150 before JPEG encoding at quality 100.
                    if(bmp != null)     // not a picture: the page is shared without a thumbnail
                        Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true).compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] bytes = bmp != null ? baos.toByteArray() : null;

                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = bytes;
                    mShareHandler.sendMessage(msg);

                } catch (IOException e) {
                    // On a read failure nothing is posted, so the share is never sent.
                    e.printStackTrace();
                }
            }
        };
        // start a new thread
        Thread thread = new Thread(r);
        thread.start();
    }
    /**
     * Receives the results of the QR code login.
     */
    private class MyOAuth implements OAuthListener
    {

        //  Callback function after obtaining two-dimensional code field
        @Override
        public void onAuthGotQrcode(String qrUrl, byte[] imageBuf)
        {
            // The QR image arrives as encoded bytes and is shown in a QRCode dialog built on the
            // stored activity.
            CUtils.LOGD("onAuthGotQrcode");
            //  Close the progress dialog
            BaseGlobalApplication.AppManager.shared().CloseProgressDialog();

            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBuf, 0, imageBuf.length);
            mDlgQRCode = new QRCode(mAct, bitmap);
            mDlgQRCode.show();
        }

        //  Callback function after scanning QR code to obtain permission
        @Override
        public void onQrcodeScanned()
        {
            CUtils.LOGD("onQrcodeScanned");
        }

        //  Call function after receiving the result
        @Override
        public void onAuthFinish(OAuthErrCode errCode, String authCode)
        {
            CUtils.LOGD("onAuthFinish");
            // Close the progress dialog
            BaseGlobalApplication.AppManager.shared().CloseProgressDialog();
            // The dialog is closed whatever the outcome; only WechatAuth_Err_OK passes the auth
            // code on.
            if(mDlgQRCode != null) mDlgQRCode.dismiss();

            switch (errCode)
            {
                case WechatAuth_Err_OK:
                    // AuthCode will be used for the return value
                    CSNSWechat.shared().OnLoginResultWeChat(true, authCode);
                    break;
                default:
                    CSNSWechat.shared().OnLoginResultWeChat(false, "");
                    break;
            }
        }
    }
    private class MyNetwork implements INetworkTask
    {

        @Override
        public void OnNetworkResult(String JSONData, int cmd, String extData)
        {
            // A null response means the ticket request returned no data; the user sees the error
            // dialog.
            if(JSONData == null)
            {
                CUtils.LOGD("###### Received data is null. #########");
                showTicketErrorDialog("서버 응답이 없습니다.");
                return;
            }

            try
            {
                // Skip anything before the JSON object
                int jsonStart = JSONData.indexOf('{');
                // Text before the first brace is dropped, e.g. "xx{\"errcode\":0}" is parsed from
                // index 2; a response with no brace at all is reported as an error.
                if(jsonStart < 0)
                {
                    showTicketErrorDialog(JSONData);
                    return;
                }
                String cleanedJson = JSONData;
                if(jsonStart > 0)
                {
                    cleanedJson = JSONData.substring(jsonStart);
                    CUtils.LOGD("WeChat Ticket response cleaned: " + cleanedJson);
                }

                JSONObject reader = new JSONObject(cleanedJson);

                int errCode = reader.getInt("errcode");

                // errcode 0 means the ticket can be used; any running QR login is stopped before a
                // new one starts.
                if(errCode == 0)
                {
                    String ticket = reader.getString("ticket");

                    mOAuth.stopAuth();

                    // The nonce is the MD5 of the app id, two random longs and the time, so each
                    // login attempt gets a new value.
                    SecureRandom random = new SecureRandom();
                    StringBuilder sb = new StringBuilder();
                    sb.append(mWechatAppId);
                    sb.append(random.nextLong());
                    sb.append(random.nextLong());
                    sb.append(System.currentTimeMillis());

                    String noncestr = CUtils.Digest("MD5", sb.toString());
                    String timestamp = String.valueOf(System.currentTimeMillis());

                    // The fields are signed in alphabetical key order and hashed with SHA-1; the
                    // same noncestr and timestamp must then be passed to auth.
                    String signature = String.format("appid=%s&noncestr=%s&sdk_ticket=%s&timestamp=%s", mWechatAppId, noncestr, ticket, timestamp);
                    signature = CUtils.Digest("SHA-1", signature);

                    // The progress dialog stays up until MyOAuth gets the QR code or the finish
                    // callback.
                    BaseGlobalApplication.AppManager.shared().ShowProgressDialog(mAct.getString(com.dalvetra.commonlibrary.R.string.SYSTEM_APP_WAITTING));
                    mOAuth.auth(mWechatAppId, "snsapi_userinfo", noncestr, timestamp, signature, mMyOAuth);
                }
                else
                {
                    String errMsg = "WeChat API error (errcode: " + errCode + ")";
                    if(JSONData != null && !JSONData.isEmpty())
                    {
                        errMsg += "\n\n" + JSONData;
                    }
                    showTicketErrorDialog(errMsg);
                }
            }
            catch (JSONException e)
            {
                // Malformed JSON and a missing errcode or ticket key both end here.
                e.printStackTrace();
                showTicketErrorDialog(JSONData);
            }
        }
    }
    /**
     * The detail text only goes to the log and the dialog shows a fixed message; nothing is shown
     * without an activity, and the dialog is built on the UI thread because network callbacks can
     * arrive on another thread.
     */
    private void showTicketErrorDialog(final String detailMessage)
    {
        CUtils.LOGD(TAG, "WeChat ticket error: " + detailMessage);
        if(mAct == null) return;
        mAct.runOnUiThread(new java.lang.Runnable()
        {
            public void run() {
                new android.app.AlertDialog.Builder(mAct)
                        .setTitle("WeChat Login Error")
                        .setMessage("WeChat login failed. Please try again.")
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }

    private static class MyHandler extends Handler
    {
        /**
         * Holds the parent weakly; once the reference is cleared, the message is dropped.
         */
        private final WeakReference<CSNSWechat> mParent;

        public MyHandler(CSNSWechat classObject)
        {
            mParent = new WeakReference<CSNSWechat>(classObject);
        }
        public void handleMessage(Message msg)
        {
            // Only what=1 from ShareWebEx is handled; its byte array, which may be null, goes
            // straight to ShareWeb.
            if(msg.what == 1)
            {
                CSNSWechat parent = mParent.get();
                if(parent != null)
                    parent.ShareWeb((byte[]) msg.obj);
            }
            else
            {
            }
        }
    }
}
