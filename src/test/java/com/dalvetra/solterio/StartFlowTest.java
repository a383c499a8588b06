/*
 * Runs MainActivity's start flow under Robolectric against a local server whose data each test can
 * change. setUp resets process state with AppDriver.freshProcess and starts ServerStandIn. A test
 * overlays a case folder or writes files into the server data, launches through launchOnData and
 * waits on LoadLog for the loaded page. The controller field holds the last launched activity, so
 * a test can destroy it and launch again. Results are read from files/www, the "pref"
 * SharedPreferences, toasts and dialogs.
 */
package com.dalvetra.solterio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.R;
import com.dalvetra.commonlibrary.constants.ConstantsPop;
import com.dalvetra.commonlibrary.webview.BaseWVClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start flow (PipMode.StartAppDele) against the server stand-in: first install, web and file updates,
 * maintenance, forced update, a failed cfg download, the popup info, the patch check after login, deep links and
 * the messages to the page on the activity's lifecycle. Server data other than the default comes from the case
 * folders in stubs/server/cases, which the start command takes as well (-Dsolterio.start.data=NAME).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadLog.class)
public class StartFlowTest {
    /**
     * Set by start and replaced on each relaunch. The lifecycle test drives pause, resume and
     * destroy through it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
        ServerStandIn.start();
    }

    @After
    public void tearDown() {
        // The progress dialog belongs to the shared AppManager, so it is closed explicitly before
        // the process state is reset.
        BaseGlobalApplication.AppManager.shared().CloseProgressDialog();
        AppDriver.freshProcess();
    }

    @Test
    public void firstInstallUnzipsTheBundleAndLoadsTheStartUrl() throws Exception {
        WebView webView = startAndWaitForPage(new Intent(Intent.ACTION_MAIN));

        // The first-install message was shown, the bundle was unpacked into www and WEB_VERSION
        // took the bundled FILE_VER_BET.
        assertNotNull(AppDriver.shownWith(string(R.string.SYSTEM_APP_FIRST_INSTALL)));
        assertTrue(www("index.html").contains("<h3>Solterio</h3>"));
        assertEquals(BuildConfig.FILE_VER_BET, prefs().getInt("WEB_VERSION", 0));
        String root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "www").getAbsolutePath();
        String url = LoadLog.page(webView);
        // The start URL is index.html's file path with this query: WF as the package, a numeric t,
        // FLAG=000, DI as phone plus two numbers, ADGAP=5 and the device model. Dots are escaped
        // for the regex.
        assertTrue(url, url.matches("file:///" + root + "/index\\.html\\?WF=com\\.dalvetra\\.solterio&t=\\d+"
                + "&FLAG=000&DI=phone,\\d+,\\d+&ADGAP=5&DEVICE_MODEL=" + Build.MODEL));
        // A BaseWVClient marks the bridge as set. The page also refuses mixed content.
        assertTrue(shadowOf(webView).getWebViewClient() instanceof BaseWVClient);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void aFailedFirstUnzipShowsTheErrorAndTheNextLaunchInstallsAgain() throws Exception {
        File www = new File(RuntimeEnvironment.getApplication().getFilesDir(), "www");
        assertTrue(www.createNewFile()); // the bundle can't be unpacked: a file stands where the folder goes
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(string(R.string.ERROR_START_APP), AppDriver.latestToast());
        assertNoPage(activity);
        // A failed unpack records no version: WEB_VERSION stays 0.
        assertEquals(0, prefs().getInt("WEB_VERSION", 0));

        // The first activity is destroyed and the blocking file removed. ShadowToast.reset clears
        // the error toast so the second launch is judged alone.
        controller.pause().stop().destroy();
        assertTrue(www.delete());
        ShadowToast.reset();
        startAndWaitForPage(new Intent(Intent.ACTION_MAIN));
        assertTrue(www("index.html").contains("<h3>Solterio</h3>"));
    }

    @Test
    public void aNewerWebVersionDownloadsWebAppZipAfterTheFirstInstall() throws Exception {
        ServerStandIn.overlay("web-update"); // WEB_VERSION 394, the bundle's is 393
        // the server's zip lists files only, no folder entries
        ServerStandIn.put("download.korea-cdn.example/mobile/down_korea/service/service/files/WebApp/js/app.js", "var APP = 394;\n");

        startAndWaitForPage(new Intent(Intent.ACTION_MAIN));

        assertNotNull(AppDriver.shownWith(string(R.string.SYSTEM_APP_UPDATE_START)));
        assertTrue(www("index.html").contains("<h3>Solterio (server update)</h3>"));
        // The server's app.js replaced the bundled one, and WEB_VERSION follows the server's 394.
        assertEquals("var APP = 394;\n", www("js/app.js"));
        assertEquals(394, prefs().getInt("WEB_VERSION", 0));
    }

    @Test
    public void fileRowsNewerThanTheStoredVersionAreDownloadedIntoWww() throws Exception {
        ServerStandIn.overlay("file-update"); // FILE [js/game.js][2][.../patch/js/game.js][393]

        startAndWaitForPage(new Intent(Intent.ACTION_MAIN));

        assertNotNull(AppDriver.shownWith(string(R.string.SYSTEM_APP_FILE_UPDATE_START)));
        assertEquals("var PATCHED = 2;\n", www("js/game.js"));
        // A per-file version is stored under FILE_ plus the path as base times 1000000 plus the
        // file version: 393 * 1000000 + 2 = 393000002.
        assertEquals(393 * 1000000 + 2, prefs().getInt("FILE_js/game.js", 0));
    }

    @Test
    public void aFileDownloadThatStallsFailsAndClosesTheDialog() throws Exception {
        // a server that takes the connection and never answers
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServerStandIn.overlay("file-update");
            Path cfg = ServerStandIn.data().resolve("download.korea-cdn.example/mobile/down_korea/service/cfg/WebSolterio.cfg");
            // The first https URL in the cfg, up to the next ], is pointed at the stalled port.
            // The regex stops at ] because cfg fields are bracketed.
            Files.writeString(cfg, Files.readString(cfg).replaceFirst("https://download\\.korea-cdn\\.example/[^\\]]*",
                    "http://127.0.0.1:" + stalled.getLocalPort() + "/patch/js/game.js"));
            start(new Intent(Intent.ACTION_MAIN));

            // Waits up to 10 s for the failure toast. The file update dialog must then be closed.
            assertTrue(AppDriver.runUntil(() -> "update failed. Check your Internet status. Or Perhaps you need to reinstall."
                    .equals(AppDriver.latestToast()), 10000));
            assertFalse(AppDriver.shownWith(string(R.string.SYSTEM_APP_FILE_UPDATE_START)).isShowing());
        }
    }

    @Test
    public void maintenanceInTheGlobalOrTheAppCfgShowsItsDialogAndNoPage() throws Exception {
        ServerStandIn.overlay("maintenance"); // global cfg: SERVICE_POSSIBLE 1000, TIME 12-24-2-00-12-25
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppDriver.runUntil(() -> AppDriver.latestDialogTexts().contains("Server maintenance"), 10000));
        // The message comes from the TIME field: 12-24-2-00-12-25 reads as 12/24 2:00 until 12/25.
        assertTrue(AppDriver.latestDialogTexts().toString(), AppDriver.latestDialogTexts()
                .contains("The server is under maintenance from 12/24 2:00 until 12/25."));
        assertNoPage(activity);

        // A second launch in the same test needs reset process state and a restarted server before
        // the next overlay.
        controller.pause().stop().destroy();
        AppDriver.freshProcess();
        ServerStandIn.start();
        ServerStandIn.overlay("app-maintenance"); // app cfg: SERVICE_POSSIBLE [1000][Maintenance until 06:00]
        activity = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppDriver.runUntil(() -> AppDriver.latestDialogTexts().contains("Maintenance until 06:00"), 10000));
        assertNoPage(activity);
        positiveButton();
        // Confirming the dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAppVersionAboveTheInstalledOneSendsTheUserToTheStore() throws Exception {
        ServerStandIn.overlay("forced-update"); // APP_VERSION 611, the app's versionCode is 610
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppDriver.runUntil(() -> AppDriver.latestDialogTexts().contains(string(R.string.MSG_NEW_VERSION)), 10000));
        assertTrue(AppDriver.latestDialogTexts().contains(string(R.string.TITLE_NEW_VERSION)));
        assertNoPage(activity);

        positiveButton();

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The store intent uses the market: scheme with the app's package as its id.
        assertEquals(Uri.parse("market://details?id=com.dalvetra.solterio"), store.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedCfgDownloadShowsErrConfigDownload() throws Exception {
        ServerStandIn.overlay("no-cfg"); // the app cfg is not served
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppDriver.runUntil(() -> AppDriver.latestDialogTexts().contains(string(R.string.ERR_CONFIG_DOWNLOAD)), 10000));
        assertNoPage(activity);

        positiveButton();
        // Confirming the error dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popupJsonSetsTheEventPopupState() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));

        assertTrue(AppDriver.runUntil(() -> ConstantsPop.EVENT_POP_ON, 10000));
        // The popup times are boxed Longs, so Long.valueOf lets assertEquals compare objects.
        assertEquals(Long.valueOf(20260101000000L), ConstantsPop.EVENT_POP_STIME);
        assertEquals(Long.valueOf(20991231235959L), ConstantsPop.EVENT_POP_ETIME);
        assertEquals("https://www.baduk-portal.example/event/popup.php", ConstantsPop.EVENT_POP_URL);
    }

    @Test
    public void aChangedCfgAfterLoginShowsThePatchDialogAndTheRestartAppliesIt() throws Exception {
        WebView webView = startAndWaitForPage(new Intent(Intent.ACTION_MAIN));
        // A saved CFG_ETAG shows the first cfg was fetched and recorded before the overlay changes
        // the server data.
        assertTrue(AppDriver.runUntil(() -> !prefs().getString("CFG_ETAG", "").isEmpty(), 10000));
        // The first activity is kept so the restart can be detected by identity.
        MainActivity first = controller.get();

        ServerStandIn.overlay("web-update");
        // The login makes the app check the now changed cfg and show the patch dialog.
        AppDriver.page(webView, "solterio://SolterioLogin?id=user1&pw=pw1&svr=1&provider=1&pip=1");
        assertTrue(AppDriver.runUntil(() -> AppDriver.latestDialogTexts().contains(string(R.string.MSG_PATCH_APPLY)), 10000));
        positiveButton();

        // the page logs out and answers; the activity restarts and the start flow applies the new cfg
        assertEquals("G_VAR.MAIN_APP.OnRecvFromMobile('DO_LOGOUT','')", shadowOf(webView).getLastEvaluatedJavascript());
        @SuppressWarnings("unchecked")
        ValueCallback<String> answer = (ValueCallback<String>) shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // The logout script ran through evaluateJavascript. Calling its callback with "null" plays
        // the page's answer, after which the activity restarts.
        answer.onReceiveValue("null");
        assertTrue(AppDriver.runUntil(() -> controller.get() != first, 5000));
        assertTrue(AppDriver.runUntil(() -> LoadLog.page(AppDriver.webView(controller.get())) != null, 10000));
        assertTrue(www("index.html").contains("<h3>Solterio (server update)</h3>"));
        assertEquals(394, prefs().getInt("WEB_VERSION", 0));
    }

    @Test
    public void aDeepLinkQueryReachesTheStartUrlOnColdStartAndOnNewIntent() throws Exception {
        WebView webView = startAndWaitForPage(new Intent(Intent.ACTION_VIEW, Uri.parse("solterio://open?room=12&mode=watch")));
        String url = LoadLog.page(webView);
        // The deep link's query is appended after DEVICE_MODEL on a cold start.
        assertTrue(url, url.endsWith("&DEVICE_MODEL=" + Build.MODEL + "&room=12&mode=watch"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("solterio://open?room=7")));

        String last = AppDriver.lastLoaded(webView);
        // A new intent reloads the start URL with only its own query, room=7, not the earlier one.
        assertTrue(last, last.startsWith("file:///") && last.endsWith("&DEVICE_MODEL=" + Build.MODEL + "&room=7"));
    }

    @Test
    public void lifecycleKeyboardAndPictureInPictureReachThePage() throws Exception {
        WebView webView = startAndWaitForPage(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        // the keyboard height provider's first layout: screen height, no keyboard
        assertTrue(LoadLog.of(webView).toString(), LoadLog.of(webView).stream().anyMatch(u -> u.matches(
                "javascript:G_VAR\\.MAIN_APP\\.OnRecvFromMobile\\('CMD_MOBILE_KEYBOARD_VISIBILITY_CHANGED','\\d+,0,false'\\)")));

        controller.pause();
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('STATE_PAUSE')", AppDriver.lastLoaded(webView));
        controller.resume();
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('STATE_RESUME')", AppDriver.lastLoaded(webView));

        // with the page's PIP setting on, leaving the app enters picture-in-picture; the system's callback tells the page
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        AppDriver.page(webView, "solterio://SolterioPIP?pip=1");
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        // The system callback is made by hand with a blank Configuration. The page then gets
        // CMD_PIP with 'pip'.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('CMD_PIP','pip')", AppDriver.lastLoaded(webView));

        controller.pause().stop().destroy();
        // Destroying the activity sends CMD_APP_DESTROY as the last load.
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('CMD_APP_DESTROY','')", AppDriver.lastLoaded(webView));
    }

    // ---------------------------------------------------------------------------------------------

    private MainActivity start(Intent intent) throws Exception {
        controller = AppDriver.launchOnData(intent);
        return controller.get();
    }

    private WebView startAndWaitForPage(Intent intent) throws Exception {
        WebView webView = AppDriver.webView(start(intent));
        assertTrue("loaded: " + LoadLog.of(webView), AppDriver.runUntil(() -> LoadLog.page(webView) != null, 10000));
        return webView;
    }

    /** The start flow stopped: no page loaded and the bridge not set. */
    private static void assertNoPage(MainActivity activity) {
        // Runs posted work for 300 ms so that a late page load would still be caught.
        AppDriver.runFor(300);
        assertNull(LoadLog.page(AppDriver.webView(activity)));
        // A client that isn't a BaseWVClient means the bridge was never set.
        assertFalse(shadowOf(AppDriver.webView(activity)).getWebViewClient() instanceof BaseWVClient);
    }

    private static void positiveButton() {
        // The newest dialog must be an AlertDialog. Idling after the click lets the work it starts
        // run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String www(String relPath) throws Exception {
        // Paths are relative to files/www, where the bundle is unpacked, and are read as UTF-8.
        File f = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "www"), relPath);
        return Files.readString(f.toPath(), StandardCharsets.UTF_8);
    }

    private static SharedPreferences prefs() {
        // WEB_VERSION, the FILE_ entries and CFG_ETAG are read from this "pref" file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }
}
