package com.dalvetra.solterio;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvetra.commonlibrary.activity.ActivityWebview;
import com.dalvetra.commonlibrary.utils.CUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's other bridge commands, and what the start does for analytics, push, Play services and overlays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsRecorder.class, instrumentedPackages = "com.google.firebase.analytics")
public class BridgeTest {
    /**
     * The exact toast text that the resume test waits for; any other wording fails that test.
     */
    private static final String UPGRADE_TOAST = "Google Play services upgrade required";

    /**
     * Set by launch(); the notification-permission test sets it itself so it can destroy the first
     * launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * AnalyticsRecorder keeps its events in a static list that outlives each test, so without this
     * the exact-list assertions would also see events from earlier tests.
     */
    @Before
    public void clearAnalytics() {
        AnalyticsRecorder.clear();
    }

    /**
     * Each getNextStartedActivity call removes one intent; the empty loop discards everything the
     * start queued, so a later null or equality check sees only intents from the test's own
     * navigations.
     */
    private void launch() throws Exception {
        controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        webView = AppDriver.webView(activity);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // screens the start opened (the notification permission request)
        }
    }

    @Test
    public void solterioLogSendsASelectContentEvent() throws Exception {
        launch();
        AppDriver.page(webView, "solterio://SolterioLog?data=" + AppDriver.enc("대국실,입장"));
        // The two comma-separated parts of data become content_type and item_id, so the recorded
        // form is "select_content:" followed by the parts unchanged.
        assertEquals(List.of("select_content:대국실,입장"), AnalyticsRecorder.events());
    }

    @Test
    public void solterioLogDropsDataWithoutExactlyTwoParts() throws Exception {
        launch();
        // Three parts instead of two: no event is logged, so the recorded list stays empty.
        AppDriver.page(webView, "solterio://SolterioLog?data=" + AppDriver.enc("SGF저장,내부저장소,game.sgf"));
        assertEquals(List.of(), AnalyticsRecorder.events());
    }

    @Test
    public void startLogsThePushToken() throws Exception {
        launch();
        // runUntil keeps the main looper running for up to 5 s until some log line is "Push token:
        // " followed by at least one non-space character.
        assertTrue(AppDriver.runUntil(() -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.matches("Push token: \\S+")), 5000));
    }

    @Test
    public void resumeWithoutPlayServicesShowsTheUpgradeToast() throws Exception {
        launch();
        // Clears toasts from the start, so only a toast raised by the second onResume below can
        // satisfy the check.
        ShadowToast.reset();
        controller.pause().resume();
        assertTrue(AppDriver.runUntil(() -> UPGRADE_TOAST.equals(AppDriver.latestToast()), 5000));
    }

    @Test
    public void showVersionToastsTheVersions() throws Exception {
        launch();
        AppDriver.page(webView, "solterio://ShowVersion?pres=r2&mres=m5");
        // Only the start and end are fixed: the web version in the middle comes from the app's
        // data, while pres and mres come back from the query as given.
        String toast = AppDriver.latestToast();
        assertTrue(toast, toast.startsWith("AppVer : 610\n WebVer : "));
        assertTrue(toast, toast.endsWith("\n pres : r2\n mres : m5"));
    }

    @Test
    public void solterioMyLogLogsThePagesMessage() throws Exception {
        launch();
        AppDriver.page(webView, "solterio://SolterioMyLog?msg=board-ready");
        assertTrue(ShadowLog.getLogsForTag("[WebSolterio] BaseWVClient").stream()
                .anyMatch(l -> l.msg.equals("###### Log from WebApp : board-ready")));
    }

    @Test
    public void solterioWebUrlOpensTheWebPageScreen() throws Exception {
        launch();
        String url = "https://www.baduk-portal.example/news/view.php?seq=12";
        AppDriver.page(webView, "solterio://SolterioWebURL?idx=2&url=" + AppDriver.enc(url));
        // The screen is only recorded as started, not run, so the test builds it from the same
        // intent.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityWebview.class.getName(), open.getComponent().getClassName());

        ActivityWebview screen = Robolectric.buildActivity(ActivityWebview.class, open).setup().get();
        // idx=2 in the navigation gives the news title; the idx=1 screen further down gets the
        // notice title.
        assertEquals(activity.getString(com.dalvetra.commonlibrary.R.string.title_news),
                ((TextView) screen.findViewById(com.dalvetra.commonlibrary.R.id.txtTitleName)).getText().toString());
        WebView page = screen.findViewById(com.dalvetra.commonlibrary.R.id.webView);
        assertEquals(url, AppDriver.lastLoaded(page));

        // its own client: sharing goes to the main activity's libraries, then analytics
        AppDriver.page(page, "solterio://SNSShare?w=twitter&t=News&ml=" + AppDriver.enc(url));
        // The target w=twitter picks the tweet URL; t becomes the text and ml, still encoded,
        // becomes the url.
        assertEquals("https://twitter.com/intent/tweet?text=News&url=" + AppDriver.enc(url),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of("select_content:기보공유,트위터"), AnalyticsRecorder.events());
        // a share link without a target shares nothing
        assertTrue(AppDriver.page(page, "solterio://SNSShare?t=News"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // a market: link goes to the store app, and the page does not load it
        assertTrue(AppDriver.page(page, "market://details?id=com.example.promo"));
        assertEquals("market://details?id=com.example.promo", shadowOf(activity).getNextStartedActivity().getDataString());
        // "don't show today" remembers the page for today and closes the screen
        AppDriver.page(page, "solterio://popCloseNoShowToday");
        // The preference holds a JSON object that maps the page URL to today's day string.
        assertEquals(CUtils.GetDayString(), new JSONObject(CUtils.GetPrefString("EVENT_ONCE_NEW")).getString(url));
        assertTrue(screen.isFinishing());

        // the back button closes a screen without history
        ActivityWebview notice = Robolectric.buildActivity(ActivityWebview.class, open.putExtra("idx", 1)).setup().get();
        assertEquals(activity.getString(com.dalvetra.commonlibrary.R.string.title_notice),
                ((TextView) notice.findViewById(com.dalvetra.commonlibrary.R.id.txtTitleName)).getText().toString());
        notice.findViewById(com.dalvetra.commonlibrary.R.id.btnBack).performClick();
        assertTrue(notice.isFinishing());

        // without a url the screen closes at once
        ActivityController<ActivityWebview> empty = Robolectric.buildActivity(ActivityWebview.class,
                new Intent(activity, ActivityWebview.class)).setup();
        assertTrue(empty.get().isFinishing());
        // Drives the empty screen through to destroy, so it does not stay alive after the test.
        empty.pause().stop().destroy();
    }

    @Test
    public void browserLinksOpenTheBrowser() throws Exception {
        launch();
        AppDriver.page(webView, "solterio://popOpenBrowser?url=" + AppDriver.enc("https://www.baduk-portal.example/event?id=3"));
        assertViewStarted("https://www.baduk-portal.example/event?id=3");
        // bet_info takes no URL from the page; it always opens the same fixed site.
        AppDriver.page(webView, "solterio://bet_info");
        assertViewStarted("http://www.solterio.com");
        AppDriver.page(webView, "https://www.baduk-portal.example/help");
        assertViewStarted("https://www.baduk-portal.example/help");
    }

    @Test
    public void intentAndMarketLinksOpenTheAppOrTheStore() throws Exception {
        launch();
        // With the package not installed, the intent: link turns into a store link for the package
        // named in it. After installLaunchable it becomes a view intent with the link's scheme,
        // limited to that package and marked BROWSABLE.
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        AppDriver.page(webView, link);
        assertViewStarted("market://details?id=com.example.scanner");

        AppDriver.installLaunchable("com.example.scanner", "com.example.scanner.Main");
        AppDriver.page(webView, link);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", app.getDataString());
        assertEquals("com.example.scanner", app.getPackage());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));

        AppDriver.page(webView, "market://details?id=com.example.other");
        assertViewStarted("market://details?id=com.example.other");

        // a device without a store app: the link is consumed and the app stays up
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(AppDriver.page(webView, "market://details?id=com.example.other"));
    }

    @Test
    public void exitPromoOpensTheAppTheStoreOrTheBrowser() throws Exception {
        launch();
        // Three outcomes for ExitPromoOpen: not installed gives the store's web page for the
        // package, installed gives the package's launcher activity, and a plain https URL opens
        // the browser.
        String promo = "solterio://ExitPromoOpen?url=" + AppDriver.enc("intent://open#Intent;scheme=promo;package=com.example.promo;end");
        AppDriver.page(webView, promo);
        assertViewStarted("https://play.google.com/store/apps/details?id=com.example.promo");

        AppDriver.installLaunchable("com.example.promo", "com.example.promo.Main");
        AppDriver.page(webView, promo);
        assertEquals(new ComponentName("com.example.promo", "com.example.promo.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());

        AppDriver.page(webView, "solterio://ExitPromoOpen?url=" + AppDriver.enc("https://promo.example/go?c=exit"));
        assertViewStarted("https://promo.example/go?c=exit");
    }

    @Test
    public void exitFinishesTheActivity() throws Exception {
        launch();
        AppDriver.page(webView, "solterio://Exit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appReadyClosesTheProgressDialog() throws Exception {
        launch();
        // the start shows "ready" while the page loads, until the page says it is ready
        String ready = activity.getString(com.dalvetra.commonlibrary.R.string.SYSTEM_APP_READY);
        // Waits up to 20 s for a shown ProgressDialog that contains the ready text, and keeps it,
        // since AppReady must close that same dialog.
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing() && AppDriver.latestDialogTexts().contains(ready), 20000));
        Dialog progress = ShadowDialog.getLatestDialog();
        AppDriver.page(webView, "solterio://AppReady");
        assertFalse(progress.isShowing());
    }

    @Test
    public void startHidesOverlayWindowsInsteadOfWarningOnApi31Up() throws Exception {
        AppDriver.installLaunchable("cn.ezandroid.aq.pro.connector", "cn.ezandroid.aq.pro.connector.Main");
        // getPackageInfo throws if the package is absent, so this line fails the test at once if
        // the install above did not take.
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("cn.ezandroid.aq.pro.connector", 0);
        launch();
        // Gives dialogs posted after the start time to appear before all shown dialogs are
        // checked.
        AppDriver.runFor(500);
        // no warning about the installed overlay app (AhQ)
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            List<String> texts = AppDriver.dialogTexts(d);
            assertFalse(texts.toString(), texts.stream().anyMatch(t -> t.contains("AhQ")));
        }
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // privateFlags and the hide-overlay flag are not public API, so both are read by
        // reflection; the assertion passes only when that flag's bits are set.
        int privateFlags = WindowManager.LayoutParams.class.getField("privateFlags").getInt(attrs);
        int hideOverlays = WindowManager.LayoutParams.class.getField("SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS").getInt(null);
        assertEquals(hideOverlays, privateFlags & hideOverlays);
    }

    @Test
    public void startAsksForTheNotificationPermissionUnlessGranted() throws Exception {
        // Calls AppDriver.launch directly rather than launch(); the permission request is read
        // from the activity's last requested permission, not from the queue of started screens.
        controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));
        // The first activity is destroyed before the second launch, so the two do not run side by
        // side.
        controller.pause().stop().destroy();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // launchOnData keeps the server data already started and resets the app's static state,
        // like a new process with the permission granted.
        MainActivity again = AppDriver.launchOnData(new Intent(Intent.ACTION_MAIN)).get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    /**
     * Takes the next started intent off the queue, so repeated calls check navigations in order.
     */
    private void assertViewStarted(String url) {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }
}
