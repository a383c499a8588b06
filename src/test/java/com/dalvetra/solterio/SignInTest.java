package com.dalvetra.solterio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.commonlibrary.activity.EventActivity;
import com.dalvetra.commonlibrary.activity.SnsTermsAgreementActivity;
import com.dalvetra.commonlibrary.constants.ConstantsPop;
import com.dalvetra.commonlibrary.utils.CUtils;
import com.dalvetra.libbilling3.Billing3;
import com.dalvetra.libwechat.CSNSWechat;
import com.dalvetra.libwechat.QRCode;
import com.dalvetra.solterio.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in and account jobs through MainActivity and the bridge: SNS sign-in (Google through the platform credential
 * service stand-in, Kakao, Naver, WeChat), the new member's terms screen, ReadyLogin, SolterioLoginTry,
 * SolterioLogin with the event popup, SetPrivacyAgreed. The local accounts of the sign-in stand-ins are set as
 * system properties; the server stand-in knows them from stubs/server/data/accounts.properties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.PageWebView.class)
public class SignInTest {
    /**
     * Property keys set before launch to give a provider a local account. Left unset, the sign-in
     * ends in that provider's error dialog, which the failure tests expect.
     */
    private static final String GOOGLE = "solterio.google.account";
    private static final String KAKAO = "solterio.kakao.token";
    private static final String NAVER = "solterio.naver.token";
    private static final String WECHAT = "solterio.wechat.code";

    /**
     * The WebView as a page sees it: every loadUrl (messages to the page), the last postUrl, and getUrl as the page
     * shown (javascript: URLs run in the page, they don't navigate).
     */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Every URL passed to loadUrl, in call order, including javascript: messages. find scans
         * it from the start, so it returns the earliest match.
         */
        final List<String> loaded = new ArrayList<>();
        /**
         * The last URL that is not javascript:, which getUrl returns as the current page. It stays
         * null until a page loads.
         */
        String pageUrl;
        /**
         * Only the most recent postUrl is kept. Its form data is decoded as UTF-8 so it can be
         * compared as a string.
         */
        String postedUrl;
        String postedData;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // A javascript: URL runs script inside the current page, so it must not replace
            // pageUrl.
            if (!url.startsWith("javascript:")) {
                pageUrl = url;
            }
            // Calling the superclass keeps the base ShadowWebView's own record of loaded URLs in
            // step.
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected String getUrl() {
            return pageUrl;
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // postUrl is not passed on to the superclass, so nothing loads. Tests replay the form
            // themselves with post().
            postedUrl = url;
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    /** No local sign-in accounts, and the event popup as a new app process has it (before the start flow). */
    @Before
    @After
    public void reset() {
        // System properties are JVM-wide and would carry an account into the next test, so each
        // one is cleared on both sides of a test.
        System.clearProperty(GOOGLE);
        System.clearProperty(KAKAO);
        System.clearProperty(NAVER);
        System.clearProperty(WECHAT);
        // These fields are static, and the start flow sets them, for example EVENT_POP_ON becomes
        // true. Setting them back to the off state keeps one test's popup data from reaching the
        // next.
        ConstantsPop.EVENT_SHOW = 0;
        ConstantsPop.EVENT_POP_ON = false;
        ConstantsPop.EVENT_POP_URL = "";
        ConstantsPop.EVENT_POP_STIME = 0L;
        ConstantsPop.EVENT_POP_ETIME = 0L;
    }

    @Test
    public void googleSignInPostsTheIdTokenAndLogsIn() throws Exception {
        System.setProperty(GOOGLE, "player.one@gmail.example");
        WebView webView = started();

        AppDriver.page(webView, "solterio://SNSLogin?w=google");

        // The expected message carries the id and password for that account with provider 1. See
        // doLogin for the exact string.
        assertEquals(doLogin("gplayer1", "gpw7741", 1), waitForDoLogin(webView));
        // SNS_LOGIN holds the provider number: 1 here, and 3, 4 and 5 in the other provider tests.
        assertEquals(1, CUtils.GetPrefInt("SNS_LOGIN"));
    }

    @Test
    public void googleSignInWithoutAnAccountShowsTheErrorDialog() throws Exception {
        WebView webView = started();

        AppDriver.page(webView, "solterio://SNSLogin?w=google");

        // runUntil returns false if the text never shows within 10 seconds. That fails the
        // assertion instead of waiting forever.
        assertTrue(AppDriver.runUntil(() -> AppDriver.latestDialogTexts().contains("Login Error"), 10000));
        assertTrue(AppDriver.latestDialogTexts().contains("Google sign-in failed. Please try again."));
        // A failed sign-in sends no DO_LOGIN, and SNS_LOGIN stays 0, so no provider is saved.
        assertNull(find(webView, "DO_LOGIN"));
        assertEquals(0, CUtils.GetPrefInt("SNS_LOGIN"));
    }

    @Test
    public void kakaoSignInWithoutKakaoTalkUsesTheAccountLogin() throws Exception {
        System.setProperty(KAKAO, "kakao-access-token-player-one");
        WebView webView = started();

        AppDriver.page(webView, "solterio://SNSLogin?w=kakao");

        assertEquals(doLogin("kplayer1", "kpw2210", 3), waitForDoLogin(webView));
    }

    @Test
    public void kakaoAndNaverSignInWithoutAnAccountShowTheErrorDialog() throws Exception {
        WebView webView = started();

        // no local accounts: Kakao's account login ends cancelled, Naver's with user_cancel
        AppDriver.page(webView, "solterio://SNSLogin?w=kakao");
        // Each attempt waits for its own failure text before the next provider is tried.
        assertTrue(AppDriver.runUntil(() -> AppDriver.latestDialogTexts().contains("Kakao login failed"), 10000));
        AppDriver.page(webView, "solterio://SNSLogin?w=naver");
        assertTrue(AppDriver.runUntil(() -> AppDriver.latestDialogTexts().contains("Naver login failed"), 10000));
        // Checked after both attempts: neither failure may have sent DO_LOGIN to the page.
        assertNull(find(webView, "DO_LOGIN"));
    }

    @Test
    public void naverSignInLogsIn() throws Exception {
        System.setProperty(NAVER, "naver-access-token-player-one");
        WebView webView = started();

        AppDriver.page(webView, "solterio://SNSLogin?w=naver");

        assertEquals(doLogin("nplayer1", "npw5312", 4), waitForDoLogin(webView));
    }

    @Test
    public void weChatSignInWithoutTheAppFetchesTheTicketForTheQrLogin() throws Exception {
        System.setProperty(WECHAT, "wechat-auth-code-player-one");
        WebView webView = started();
        // A thread-safe list, because the selector may be asked from whichever thread opens the
        // connection.
        List<URI> requests = new CopyOnWriteArrayList<>();
        ProxySelector direct = ProxySelector.getDefault();
        // The default ProxySelector is consulted for each URLConnection, so this one records every
        // requested URI. Returning NO_PROXY keeps where the request goes unchanged.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requests.add(uri);
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // The finally restores the previous selector even when the wait or an assertion fails, so
        // later tests are unaffected.
        try {
            AppDriver.page(webView, "solterio://SNSLogin?w=wechat");

            // the ticket from the server stand-in starts the SDK's QR login: the QR code from WeChat's service (its
            // stand-in) in a dialog, then the scan's auth code signs in and both dialogs close
            assertEquals(doLogin("wplayer1", "wpw9034", 5), waitForDoLogin(webView));
        } finally {
            ProxySelector.setDefault(direct);
        }
        // the ticket, which signs the QR login, comes over TLS
        assertTrue(requests.contains(URI.create("https://client.example/sns/mobile/WeChatSDKTicket.php?appid=YOUR_WECHAT_APP_ID")));
        // After the sign-in, the QR dialog had an image, and both it and the "Please wait…" dialog
        // are closed.
        QRCode qrCode = shownQrCode();
        assertNotNull(((ImageView) qrCode.findViewById(com.dalvetra.libwechat.R.id.imgQrCode)).getDrawable());
        assertFalse(qrCode.isShowing());
        assertFalse(AppDriver.shownWith("Please wait…").isShowing());
    }

    @Test
    public void weChatQrCodeThatNobodyScansExpiresWithoutSignIn() throws Exception {
        WebView webView = started();

        AppDriver.page(webView, "solterio://SNSLogin?w=wechat");

        // The QR dialog must first be shown and then closed. shownQrCode also finds dialogs that
        // were already dismissed, so it stays non-null after closing.
        assertTrue(AppDriver.runUntil(() -> shownQrCode() != null && !shownQrCode().isShowing(), 10000));
        assertFalse(AppDriver.shownWith("Please wait…").isShowing());
        // The failure dialog comes after the QR dialog closes, hence a second, shorter wait.
        assertTrue(AppDriver.runUntil(() -> AppDriver.latestDialogTexts().contains("WeChat login failed"), 5000));
        assertNull(find(webView, "DO_LOGIN"));
    }

    @Test
    public void weChatAuthAnswerInWxEntryActivityLogsIn() throws Exception {
        WebView webView = started();

        // setup runs create, start and resume, so when get returns, the activity has already
        // handled the intent.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, authAnswerFromWeChat()).setup().get();

        // The entry activity finishes itself, and the sign-in goes on in MainActivity's WebView.
        assertTrue(entry.isFinishing());
        assertEquals(doLogin("wplayer1", "wpw9034", 5), waitForDoLogin(webView));
    }

    @Test
    public void weChatAuthAnswerToANewProcessClosesWxEntryActivity() throws Exception {
        // the app's process was restarted while the user was in WeChat: no MainActivity has set up CSNSWechat
        for (String name : new String[]{"mWxApi", "mDispatcher"}) {
            Field field = CSNSWechat.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(CSNSWechat.shared(), null);
        }
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, authAnswerFromWeChat()).setup().get();

        assertTrue(entry.isFinishing());
    }

    /** WeChat answers the app's SendAuth request by starting its .wxapi.WXEntryActivity. */
    private static Intent authAnswerFromWeChat() {
        SendAuth.Resp resp = new SendAuth.Resp();
        // ERR_OK marks the answer a success. The code equals the local WeChat code of the QR test,
        // so both paths expect account wplayer1.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wechat-auth-code-player-one";
        resp.state = "wechat_sdk_demo_test";
        Bundle bundle = new Bundle();
        // toBundle writes the response fields in the SDK's bundle format, which fromWeChat then
        // wraps in the launch intent.
        resp.toBundle(bundle);
        return fromWeChat(bundle);
    }

    @Test
    public void weChatMessageOpensThePageWithItsQuery() throws Exception {
        WebView webView = started();
        // getUrl comes from PageWebView, so this is the page the start flow loaded, never a script
        // message.
        String startUrl = webView.getUrl();

        // a WeChat message from the app's share, opened in WeChat: WeChat starts .wxapi.WXEntryActivity with it
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        // The query room=123 is set both as the extension object's info and as messageExt.
        req.message = new WXMediaMessage(new WXAppExtendObject("room=123", (String) null));
        req.message.messageExt = "room=123";
        Intent fromWeChat = fromWeChat(req);

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();

        assertTrue(entry.isFinishing());
        // The query is appended to the start URL with &. For example, a start URL ending in
        // DEVICE_MODEL=X is reloaded as one ending in DEVICE_MODEL=X&room=123.
        assertEquals(startUrl + "&room=123", AppDriver.lastLoaded(webView));
    }

    @Test
    public void newMemberAgreesToTheTermsAndIsSignedIn() throws Exception {
        // For this token no member exists yet, so the sign-in opens the terms screen instead of
        // sending DO_LOGIN.
        System.setProperty(KAKAO, "kakao-access-token-new-member");
        // Launched directly instead of through started(), because the test waits for the terms
        // screen, not for the page.
        MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = AppDriver.webView(main);

        AppDriver.page(webView, "solterio://SNSLogin?w=kakao");

        // A one-element array lets the lambda, which can only capture effectively final locals,
        // store the intent it found.
        Intent[] terms = {null};
        // Each poll drains the queue of started activities, so intents for other screens are used
        // up on the way.
        assertTrue(AppDriver.runUntil(() -> (terms[0] = started(main, SnsTermsAgreementActivity.class)) != null, 10000));
        assertEquals("https://www.baduk-portal.example/client/mobile/member/clause.php",
                terms[0].getStringExtra("url"));
        assertEquals("kakao-access-token-new-member", terms[0].getStringExtra("uid"));
        // The provider travels as a string extra: "3", the same number Kakao has in DO_LOGIN.
        assertEquals("3", terms[0].getStringExtra("provider"));

        SnsTermsAgreementActivity termsScreen =
                Robolectric.buildActivity(SnsTermsAgreementActivity.class, terms[0]).setup().get();
        WebView termsView = termsScreen.findViewById(com.dalvetra.commonlibrary.R.id.webView);
        // Shadow.extract returns the PageWebView shadow from @Config, which holds what the terms
        // screen posted.
        PageWebView page = Shadow.extract(termsView);
        // The terms screen opens its page with a form POST of uid and provider.
        assertEquals("uid=kakao-access-token-new-member&provider=3", page.postedData);

        // the page: the terms with their agree form, then the agreed page that completes the sign-up
        String termsPage = post(page.postedUrl, page.postedData);
        assertTrue(termsPage.contains("Agree and sign up"));
        // an ordinary link on the page is left to the WebView to load
        assertFalse(shadowOf(termsView).getWebViewClient().shouldOverrideUrlLoading(termsView, page.postedUrl));
        // Adding agree=1 to the same form returns the agreed page. The URL in its location.href is
        // what the client must act on.
        String done = post(page.postedUrl, page.postedData + "&agree=1");
        // Group 1 is the text between the single quotes after location.href=.
        Matcher next = Pattern.compile("location.href='([^']*)'").matcher(done);
        assertTrue(next.find());
        // Handing that URL to the client as a page navigation is what closes the terms screen,
        // shows the toast and signs in.
        shadowOf(termsView).getWebViewClient().shouldOverrideUrlLoading(termsView, next.group(1));

        assertTrue(termsScreen.isFinishing());
        assertEquals("Your account has been linked.", AppDriver.latestToast());
        // Only the start is fixed: the id begins with "member", and the rest of the JSON is not
        // checked.
        assertTrue(waitForDoLogin(webView).startsWith(
                "javascript:G_VAR.MAIN_APP.OnRecvFromMobile('DO_LOGIN','{\\\"id\\\":\\\"member"));
    }

    @Test
    public void readyLoginReportsVersionAndConsentAndSignsInWithTheSavedProvider() throws Exception {
        System.setProperty(NAVER, "naver-access-token-player-one");
        WebView webView = started();
        // Set after the page is up. ReadyLogin then picks the saved provider 4 and signs in with
        // the Naver account.
        CUtils.SetPrefInt("SNS_LOGIN", 4);          // saved by an earlier Naver sign-in

        AppDriver.page(webView, "solterio://ReadyLogin");

        // CMD_AOS_VERSION is checked only for presence. CMD_PRIVACY_AGREED is '0' because
        // SetPrivacyAgreed was never called.
        assertNotNull(find(webView, "CMD_AOS_VERSION"));
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('CMD_PRIVACY_AGREED','0')",
                find(webView, "CMD_PRIVACY_AGREED"));
        assertEquals(doLogin("nplayer1", "npw5312", 4), waitForDoLogin(webView));
    }

    @Test
    public void savedPasswordWithAQuoteAndABackslashReachesThePageAsItIs() throws Exception {
        WebView webView = started();
        CUtils.SetPrefString("SOLTERIO_ID", "player1");
        // The saved value is pa"ss\1. pageArg undoes the JavaScript literal and JSONObject undoes
        // the JSON, so the value reaches the page unchanged only if the message escapes it for
        // both.
        CUtils.SetPrefString("SOLTERIO_PW", "pa\"ss\\1");

        AppDriver.page(webView, "solterio://ReadyLogin");

        JSONObject login = new JSONObject(pageArg(waitForDoLogin(webView)));
        assertEquals("player1", login.getString("id"));
        assertEquals("pa\"ss\\1", login.getString("pw"));
    }

    @Test
    public void solterioLoginTryForgetsTheSavedSignIn() throws Exception {
        WebView webView = started();
        CUtils.SetPrefInt("SNS_LOGIN", 3);
        CUtils.SetPrefString("SOLTERIO_ID", "kplayer1");
        CUtils.SetPrefString("SOLTERIO_PW", "kpw2210");

        AppDriver.page(webView, "solterio://SolterioLoginTry");
        AppDriver.page(webView, "solterio://ReadyLogin");
        // Gives a late DO_LOGIN 500 ms to appear before asserting that none did, after
        // SolterioLoginTry cleared the saved provider and id.
        AppDriver.runFor(500);

        assertEquals(0, CUtils.GetPrefInt("SNS_LOGIN"));
        assertEquals("", CUtils.GetPrefString("SOLTERIO_ID"));
        assertNull(find(webView, "DO_LOGIN"));
    }

    @Test
    public void solterioLoginSavesTheUserAndOpensTheEventPopup() throws Exception {
        MainActivity main = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = AppDriver.webView(main);
        // the start flow reads popup.json
        assertTrue(AppDriver.runUntil(() -> ConstantsPop.EVENT_POP_ON, 15000));

        // provider=1 becomes SNS_LOGIN and svr is saved as SOLTERIO_SVR. The id is also handed to
        // the billing library, and remove_banner_ad=1 sets the banner preference.
        AppDriver.page(webView, "solterio://SolterioLogin?id=gplayer1&pw=gpw7741&svr=s1&provider=1"
                + "&org_id=org%40solterio&nick=Player&pip=1&remove_banner_ad=1&enc_nick=UGxheWVy");

        assertEquals("gplayer1", CUtils.GetPrefString("SOLTERIO_ID"));
        assertEquals("s1", CUtils.GetPrefString("SOLTERIO_SVR"));
        assertEquals(1, CUtils.GetPrefInt("SNS_LOGIN"));
        assertEquals("gplayer1", Billing3.getInstance().getUserId());
        assertTrue(CUtils.GetPrefBoolean("PREF_REMOVE_BANNER_AD_BY_USER_LEVEL"));

        // started() skips any other screens the activity launched first, such as a permission
        // request.
        Intent event = started(main, EventActivity.class);
        assertNotNull(event);
        EventActivity eventScreen = Robolectric.buildActivity(EventActivity.class, event).setup().get();
        assertEquals("Event", ((TextView) eventScreen.findViewById(com.dalvetra.commonlibrary.R.id.txtTitleName))
                .getText().toString());
        WebView eventView = eventScreen.findViewById(com.dalvetra.commonlibrary.R.id.webView);
        PageWebView page = Shadow.extract(eventView);
        // The popup page is posted to the URL the start flow read into EVENT_POP_URL.
        assertEquals("https://www.baduk-portal.example/event/popup.php", page.postedUrl);
        String eventPage = post(page.postedUrl, page.postedData);
        assertTrue(eventPage.contains("solterio://popCloseNoShowToday"));

        // The close link is given to the client as the page would send it on a click.
        shadowOf(eventView).getWebViewClient().shouldOverrideUrlLoading(eventView, "solterio://popCloseNoShowToday");

        assertTrue(eventScreen.isFinishing());
        // EVENT_ONCE_NEW holds the URL with each slash written as backslash-slash, so the check
        // escapes the URL the same way.
        assertTrue(CUtils.GetPrefString("EVENT_ONCE_NEW").contains(page.postedUrl.replace("/", "\\/")));
    }

    @Test
    public void setPrivacyAgreedIsReportedByReadyLogin() throws Exception {
        WebView webView = started();

        AppDriver.page(webView, "solterio://SetPrivacyAgreed?agreed=1");
        AppDriver.page(webView, "solterio://ReadyLogin");

        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('CMD_PRIVACY_AGREED','1')",
                find(webView, "CMD_PRIVACY_AGREED"));
    }

    /** The next screen the activity started of that class (others, like the permission request, are passed). */
    private static Intent started(Activity activity, Class<? extends Activity> screen) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns. The loop ends at null once the
        // queue is empty.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Implicit intents have no component and are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static Intent fromWeChat(ShowMessageFromWX.Req req) {
        Bundle bundle = new Bundle();
        // Writes the request into a Bundle in the SDK's format and uses the Bundle overload to
        // deliver it.
        req.toBundle(bundle);
        return fromWeChat(bundle);
    }

    /** The intent WeChat starts the app's .wxapi.WXEntryActivity with, sent through the SDK's own channel. */
    private static Intent fromWeChat(Bundle message) {
        message.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = message;
        // send starts the activity on the Robolectric application, so the intent is taken from
        // that application's shadow and must name WXEntryActivity.
        assertTrue(MMessageActV2.send(RuntimeEnvironment.getApplication(), args));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Launches MainActivity and runs the start flow until the page is loaded; the WebView. */
    private static WebView started() throws Exception {
        WebView webView = AppDriver.webView(AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get());
        // The first URL starting with file: is the local page itself. Waiting for it means the
        // start flow got as far as loading the page.
        assertTrue(AppDriver.runUntil(() -> find(webView, "file:") != null, 15000));
        return webView;
    }

    private static String doLogin(String id, String pw, int provider) {
        // For example, doLogin("gplayer1","gpw7741",1) gives
        // javascript:G_VAR.MAIN_APP.OnRecvFromMobile('DO_LOGIN','{\"id\":\"gplayer1\",\"pw\":\"gpw7741\",\"svr\":\"\",\"provider\":1}').
        // Each JSON quote is preceded by a backslash, and svr is always empty.
        return "javascript:G_VAR.MAIN_APP.OnRecvFromMobile('DO_LOGIN','" + ("{\"id\":\"" + id + "\",\"pw\":\"" + pw
                + "\",\"svr\":\"\",\"provider\":" + provider + "}").replace("\"", "\\\"") + "')";
    }

    /** The text the page gets as the second argument of OnRecvFromMobile('CMD','arg'): the literal read as JS would. */
    private static String pageArg(String message) {
        // i points just past the ',' that opens the second argument.
        int i = message.indexOf("','") + 3;
        StringBuilder arg = new StringBuilder();
        // A backslash is dropped and the character after it copied as is. The loop stops at the
        // first unescaped single quote, so '{\"a\"}' reads as {"a"}. A message with no closing
        // quote runs past the end and throws.
        for (char c; (c = message.charAt(i++)) != '\'';) {
            arg.append(c == '\\' ? message.charAt(i++) : c);
        }
        // After the loop, i is one past the closing quote, so exactly ') must follow the argument.
        assertEquals(message, "')", message.substring(i - 1));
        return arg.toString();
    }

    private static String waitForDoLogin(WebView webView) {
        // The result of runUntil is ignored. A timeout shows up as a null return, which then fails
        // the caller's comparison.
        AppDriver.runUntil(() -> find(webView, "DO_LOGIN") != null, 10000);
        return find(webView, "DO_LOGIN");
    }

    /** The first message to the page for cmd (or the first page loaded, for "file:"), or null. */
    private static String find(WebView webView, String cmd) {
        PageWebView page = Shadow.extract(webView);
        for (String url : page.loaded) {
            // A URL matches if it starts with cmd itself, as file: pages do, or with the
            // OnRecvFromMobile call for that command.
            if (url.startsWith(cmd) || url.startsWith("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('" + cmd + "'")) {
                return url;
            }
        }
        return null;
    }

    /** The WeChat QR code dialog shown (now or before), or null. */
    private static QRCode shownQrCode() {
        // getShownDialogs still lists dialogs after they are dismissed, so the QR dialog is found
        // even once it is closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof QRCode) {
                return (QRCode) d;
            }
        }
        return null;
    }

    /** A form POST as the WebView makes it; the page. */
    private static String post(String url, String form) throws Exception {
        // Uses the default URL handler, so the request goes through the current ProxySelector like
        // the app's own.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The content type a WebView form submission uses, so the server reads the fields as form
        // parameters.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Reads to the end of the stream and decodes the body as UTF-8, whatever charset the
            // response declares.
            in.transferTo(bos);
            return bos.toString(StandardCharsets.UTF_8);
        }
    }
}
