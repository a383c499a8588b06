package com.dalvetra.solterio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** solterio://SNSShare from the page: KakaoTalk, Twitter and WeChat sharing, each followed by its analytics event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsRecorder.class, instrumentedPackages = "com.google.firebase.analytics")
public class ShareTest {
    /**
     * Non-ASCII text checked verbatim in the sharer's validation params, the Kakao template title,
     * the tweet text and the WeChat message title, so it also tests the percent-encoding round
     * trip.
     */
    private static final String TITLE = "흑 승리: 명국 감상";
    /**
     * Sent as the mobile link; its query "seq=7788" is what the Kakao app button must carry as its
     * execution params.
     */
    private static final String LINK = "https://m.baduk-portal.example/kibo/view.php?seq=7788";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() throws Exception {
        // The recorder is cleared statically before launch, so events from an earlier test cannot
        // appear in the lists asserted at the end of each test.
        AnalyticsRecorder.clear();
        activity = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        webView = AppDriver.webView(activity);
        // Drains the started-activity queue so that a test's first read sees only intents its
        // share caused; the body is empty because the call in the condition removes each intent.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // screens the start opened (the notification permission request)
        }
    }

    @Test
    public void kakaoSharesThroughKakaoTalkOrTheWebSharerInACustomTab() throws Exception {
        // Robolectric's package manager starts with no other apps installed, so every app the
        // share code looks for must be registered here; registrations last for the rest of the
        // test.
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName browser = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        // An https VIEW filter with DEFAULT and BROWSABLE makes this browser activity resolve web
        // URLs for the app.
        pm.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.android.chrome", "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        // A service answering the custom tabs action lets the app find a custom-tabs provider,
        // which is what puts the session extra on the tab intent checked below.
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // Every value goes through AppDriver.enc so Korean text and URLs survive as query
        // parameters; the same URL is sent once without KakaoTalk and once with it.
        String share = "solterio://SNSShare?w=kakao&t=" + AppDriver.enc(TITLE) + "&u=" + AppDriver.enc("https://img.baduk-portal.example/k/7788.png")
                + "&d=" + AppDriver.enc("백 불계승") + "&pl=" + AppDriver.enc("https://www.baduk-portal.example/kibo/view.php?seq=7788")
                + "&ml=" + AppDriver.enc(LINK) + "&st=1";

        // KakaoTalk missing: the web sharer, once, in the browser's custom tab
        AppDriver.page(webView, share);
        // Read immediately after the send: without KakaoTalk the tab is started synchronously.
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", tab.getPackage());
        Uri sharer = tab.getData();
        assertEquals("sharer.kakao.com", sharer.getHost());
        // The sharer URL carries the message data in validation_params, so the title text must
        // appear in it.
        assertTrue(sharer.getQueryParameter("validation_params").contains(TITLE));
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        // Null proves the web sharer was the only screen started for this share.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // KakaoTalk installed: the message goes to KakaoTalk
        pm.addActivityIfNotPresent(new ComponentName("com.kakao.talk", "com.kakao.talk.activity.SplashActivity"));
        // Same share, now with KakaoTalk's activity registered.
        AppDriver.page(webView, share);
        // A one-element array lets the lambda store the intent it polled, since a lambda captures
        // only effectively final locals.
        Intent[] talk = {null};
        // Polled for up to 5000 ms: with KakaoTalk present the intent is started asynchronously,
        // unlike the first send.
        assertTrue(AppDriver.runUntil(() -> (talk[0] = shadowOf(activity).getNextStartedActivity()) != null, 5000));
        assertEquals("com.kakao.talk", talk[0].getPackage());
        assertEquals("kakaolink", talk[0].getData().getScheme());
        // The kakaolink URI carries the whole template as JSON in template_json, parsed here to
        // check content and buttons.
        JSONObject template = new JSONObject(talk[0].getData().getQueryParameter("template_json"));
        assertEquals(TITLE, template.getJSONObject("content").getString("title"));
        assertEquals(LINK, template.getJSONObject("content").getJSONObject("link").getString("mobile_web_url"));
        // Button 0 is the web button and button 1 the app button, their titles taken from
        // libkakao's string resources.
        JSONArray buttons = template.getJSONArray("buttons");
        assertEquals(activity.getString(com.dalvetra.libkakao.R.string.kakao_share_view_web), buttons.getJSONObject(0).getString("title"));
        assertEquals(activity.getString(com.dalvetra.libkakao.R.string.kakao_share_view_app), buttons.getJSONObject(1).getString("title"));
        // the app button opens the app with the mobile link's query
        assertEquals("seq=7788", buttons.getJSONObject(1).getJSONObject("link").getString("android_execution_params"));

        // One event per send, identical whether the web sharer or KakaoTalk handled it.
        assertEquals(List.of("select_content:기보공유,카카오톡", "select_content:기보공유,카카오톡"), AnalyticsRecorder.events());
    }

    @Test
    public void twitterSharesThroughTheAppOrTheTweetWebIntent() throws Exception {
        // Twitter reads only the title and mobile link.
        String share = "solterio://SNSShare?w=twitter&t=" + AppDriver.enc(TITLE) + "&ml=" + AppDriver.enc(LINK);

        // no Twitter app: the tweet web intent in the browser
        AppDriver.page(webView, share);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Without the app, a plain VIEW of the tweet URL; its text and url parameters must be
        // encoded exactly as AppDriver.enc does.
        assertEquals("https://twitter.com/intent/tweet?text=" + AppDriver.enc(TITLE) + "&url=" + AppDriver.enc(LINK), web.getDataString());

        // Twitter installed: a text share through the chooser
        AppDriver.installLaunchable("com.twitter.android", "com.twitter.android.StartActivity");
        // Registers Twitter as launchable; the same URL now yields a chooser instead of the web
        // URL.
        AppDriver.page(webView, share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, one space, then the link.
        assertEquals(TITLE + " " + LINK, send.getStringExtra(Intent.EXTRA_TEXT));

        // One event per send, for both routes.
        assertEquals(List.of("select_content:기보공유,트위터", "select_content:기보공유,트위터"), AnalyticsRecorder.events());
    }

    @Test
    public void wechatSendsAWebPageMessageToTheTimelineForMoments() throws Exception {
        // u is left empty: no image URL, yet the message below still carries thumbnail bytes.
        String share = "solterio://SNSShare?w=wechat&t=" + AppDriver.enc(TITLE) + "&u=&d=" + AppDriver.enc("백 불계승")
                + "&pl=" + AppDriver.enc("查看") + "&ml=" + AppDriver.enc(LINK);

        // st=moments selects the timeline scene; the second send omits st and gets the session
        // scene.
        AppDriver.page(webView, share + "&st=moments");
        SendMessageToWX.Req moments = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
        assertEquals(TITLE, moments.message.title);
        assertEquals("백 불계승", moments.message.description);
        // The message is a webpage object whose URL is the mobile link.
        assertEquals(LINK, ((WXWebpageObject) moments.message.mediaObject).webpageUrl);
        assertNotNull(moments.message.thumbData);

        AppDriver.page(webView, share);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sentToWeChat().scene);

        // One event per send, whatever the scene.
        assertEquals(List.of("select_content:기보공유,위챗", "select_content:기보공유,위챗"), AnalyticsRecorder.events());
    }

    /** Native graphics: BitmapFactory decodes (and fails to decode) as a device does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wechatSendsAPhotoAsAThumbnailAndContentThatIsNoPictureWithout() throws Exception {
        // the board's picture at the size a phone's camera takes it
        Path photo = ServerStandIn.data().resolve("img.shop.example/share/board.jpg");
        // The photo is written under ServerStandIn.data() at a path matching the host and path of
        // the image URL sent below.
        Files.createDirectories(photo.getParent());
        try (InputStream in = Files.newInputStream(ServerStandIn.stubs().resolve("camera/board.jpg"));
             OutputStream out = Files.newOutputStream(photo)) {
            // A 1520x1520 JPEG at quality 90, so the 65536-byte check below depends on the app
            // reducing the image.
            Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), 1520, 1520, true)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // u comes last and empty, so each send appends its own encoded image URL.
        String share = "solterio://SNSShare?w=wechat&t=" + AppDriver.enc(TITLE) + "&d=" + AppDriver.enc("백 불계승")
                + "&pl=" + AppDriver.enc("查看") + "&ml=" + AppDriver.enc(LINK) + "&u=";

        // a photo: its thumbnail within WeChat's 64 KB
        AppDriver.page(webView, share + AppDriver.enc("https://img.shop.example/share/board.jpg"));
        // 65536 bytes is the 64 KB bound.
        assertTrue(sentToWeChat().message.thumbData.length <= 65536);

        // an image URL that answers no picture: the page without a thumbnail
        AppDriver.page(webView, share + AppDriver.enc("http://client.baduk-portal.example/pm/popup.json"));
        // The URL answers JSON, which native BitmapFactory cannot decode; the message is still
        // sent, with a null thumbnail.
        assertNull(sentToWeChat().message.thumbData);
    }

    /** The request the WeChat SDK handed to WeChat's entry activity, read back with the SDK's own bundle format. */
    private SendMessageToWX.Req sentToWeChat() {
        Intent[] toWeChat = {null};
        // Up to 10 s, because the send happens asynchronously after the share link; each call
        // consumes one started intent.
        assertTrue(AppDriver.runUntil(() -> (toWeChat[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        // The SDK addresses WeChat's entry activity explicitly by component, so no WeChat package
        // has to be registered for the intent to be recorded.
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity"), toWeChat[0].getComponent());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // fromBundle reads back the extras the SDK wrote, restoring scene and message for the
        // assertions.
        req.fromBundle(toWeChat[0].getExtras());
        return req;
    }
}
