package com.dalvetra.solterio;

import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalvetra.commonlibrary.BaseGlobalApplication;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.webview.BaseWVClient;
import com.dalvetra.libadx.adx2.Adx2;
import com.dalvetra.libadx.adx2.BannerAd;
import com.dalvetra.libadx.adx2.InterstitialAd;
import com.dalvetra.libadx.adx2.rewardedad.adx.RewardedAdKatago;
import com.dalvetra.libadx.adx2.rewardedad.adx.RewardedAdStep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads (libadx) from the start and through the bridge, with the stand-in ADX SDK and the reward server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadLog.class)
public class AdTest {
    /**
     * Path of the app cfg under the server data; start() rewrites its FLAG field here before the
     * launch.
     */
    static final String CFG = "download.korea-cdn.example/mobile/down_korea/service/cfg/WebSolterio.cfg";

    MainActivity activity;
    WebView webView;

    @Before
    public void setUp() {
        // Ad singletons and cfg flags live in statics, which Robolectric keeps from one test to
        // the next.
        resetAds();
    }

    @After
    public void tearDown() {
        BaseGlobalApplication.AppManager.shared().CloseProgressDialog();
        // BannerAd is not among the singletons resetAds clears, so its banner is destroyed here.
        BannerAd.shared().onDestroy();
        resetAds();
    }

    /** As in a new process: the parsed cfg and its FLAG, the ad flags set from it, the ad singletons. */
    static void resetAds() {
        AppDriver.freshProcess();
        // Dropped like the cfg state above, as a new process would hold none of them.
        Adx2.instance = null;
        InterstitialAd.instance = null;
        RewardedAdKatago.instance = null;
        RewardedAdStep.instance = null;
    }

    /** Starts the app with the app cfg's FLAG (null: the data as it is) and waits for the start page. */
    void start(String flag) throws Exception {
        ServerStandIn.start();
        if (flag != null) {
            // Reads the cfg from the data the server was just started on.
            String cfg = new String(java.nio.file.Files.readAllBytes(ServerStandIn.data().resolve(CFG)));
            // For flag "2111", "/FLAG [0000]" becomes "/FLAG [2111]". Only the first match
            // changes, and a cfg without the field is put back unchanged.
            ServerStandIn.put(CFG, cfg.replaceFirst("/FLAG \\[\\d*\\]", "/FLAG [" + flag + "]"));
        }
        // launchOnData, not launch: the server is already running with the changed cfg.
        activity = AppDriver.launchOnData(new Intent(Intent.ACTION_MAIN)).get();
        webView = AppDriver.webView(activity);
        // the start page is loaded and the bridge set (the end of StartApp)
        assertTrue(AppDriver.runUntil(() -> shadowOf(webView).getWebViewClient() instanceof BaseWVClient, 20000));
        // Lets the loads the start begins run on before a test checks the ads.
        AppDriver.runFor(300);
    }

    /** The page signs in (SolterioLogin), as it does before it offers rewards. */
    void login(String nick, boolean removeBannerAd) {
        AppDriver.page(webView, "solterio://SolterioLogin?id=" + nick + "&pw=pw1&svr=1&provider=1&nick=" + nick
                + "&remove_banner_ad=" + removeBannerAd);
        AppDriver.runFor(300);
    }

    /** Waits for the page to get the message cmd with arg. */
    void assertPageGets(String cmd, String arg) {
        // The exact call the app loads to message the page, e.g.
        // OnRecvFromMobile('CMD_AD_REWARDED','9,0000').
        String msg = "javascript:G_VAR.MAIN_APP.OnRecvFromMobile('" + cmd + "','" + arg + "')";
        AppDriver.runUntil(() -> msg.equals(AppDriver.lastLoaded(webView)), 10000);
        // Checked again after the wait, so a timeout fails showing the last URL the WebView got.
        assertEquals(msg, AppDriver.lastLoaded(webView));
    }

    static boolean logged(String text) {
        // A substring match over every log: "Interstitial showAd" is also found in "Interstitial
        // showAd loadAd".
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Whether the SDK ad object a rewarded slot holds is loaded (null: the slot holds none). */
    static Boolean slotLoaded(Object slot) throws Exception {
        // The field is declared one class up from the slot's own class. Moving it fails the test
        // with NoSuchFieldException.
        Field f = slot.getClass().getSuperclass().getDeclaredField("rewardedAd");
        f.setAccessible(true);
        com.adxcorp.ads.RewardedAd ad = (com.adxcorp.ads.RewardedAd) f.get(slot);
        // Three states: null (no ad object), false (not loaded), true.
        return ad == null ? null : ad.isLoaded();
    }

    /** Whether the activity's window hides other apps' overlay windows (setHideOverlayWindows). */
    boolean overlaysHidden() {
        // Hidden platform constant and field, read by reflection.
        int flag = ReflectionHelpers.getStaticField(WindowManager.LayoutParams.class, "SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS");
        int flags = ReflectionHelpers.getField(activity.getWindow().getAttributes(), "privateFlags");
        return (flags & flag) != 0;
    }

    View banner() {
        // Null where no banner view was added, as with ads off.
        return activity.findViewById(com.dalvetra.libadx.R.id.banner_bet);
    }

    int webViewBottomMargin() {
        return ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin;
    }

    @Test
    public void flagNamingAdxStartsTheSdkAndLoadsEveryAd() throws Exception {
        start("2111");

        assertTrue(com.adxcorp.ads.ADXSdk.getInstance().isInitialized());
        assertTrue(logged("Interstitial onAdLoaded"));
        assertEquals(Boolean.TRUE, slotLoaded(RewardedAdKatago.shared()));
        assertEquals(Boolean.TRUE, slotLoaded(RewardedAdStep.shared()));
        // the SDK's banner view, under the WebView in main_container, filled with a loaded ad
        View banner = banner();
        assertTrue(banner instanceof com.adxcorp.ads.BannerAd);
        assertEquals(activity.findViewById(com.dalvetra.commonlibrary.R.id.main_container), banner.getParent());
        // Constrained below the WebView rather than over it.
        assertEquals(webView.getId(), ((ConstraintLayout.LayoutParams) banner.getLayoutParams()).topToBottom);
        assertTrue(((ViewGroup) banner).getChildCount() > 0);
        // The WebView gives up the banner's 50 dp, so the banner does not cover the page.
        assertEquals(dp(50), webViewBottomMargin());
    }

    @Test
    public void adsOffLoadNothing() throws Exception {
        start(null); // the default cfg: FLAG [0000]

        assertFalse(ConstantsAd.AD_ENABLE);
        assertNull(banner());
        assertFalse(logged("Interstitial onAdLoaded"));
        assertNull(slotLoaded(RewardedAdKatago.shared()));
        // With ads off, both requests answer nothing: the last URL the WebView got stays the same.
        String before = AppDriver.lastLoaded(webView);
        AppDriver.page(webView, "solterio://ReqShowIntersAD");
        AppDriver.page(webView, "solterio://ReqShowRewardAD?sType=9");
        AppDriver.runFor(300);
        assertEquals(before, AppDriver.lastLoaded(webView));
    }

    @Test
    public void theStartUrlFlagTellsThePageBannerIntersAndReward() throws Exception {
        start("2110"); // ads on, banner off

        // The message shows the whole page URL when the check fails.
        assertTrue(LoadLog.page(webView), LoadLog.page(webView).contains("&FLAG=011&"));
    }

    @Test
    public void intersAdShowsAndWhenNotLoadedReloadsAndTellsThePage() throws Exception {
        start("2100");
        String before = AppDriver.lastLoaded(webView);

        AppDriver.page(webView, "solterio://ReqShowIntersAD");
        AppDriver.runFor(300);
        assertTrue(logged("Interstitial showAd"));
        assertTrue(logged("Interstitial onAdImpression"));
        assertTrue(logged("Interstitial onAdClosed"));
        // A shown and closed interstitial sends the page no message.
        assertEquals(before, AppDriver.lastLoaded(webView));

        // two requests in a row: the second comes before the next ad has loaded
        AppDriver.page(webView, "solterio://ReqShowIntersAD");
        // No looper run between the two, so the reload begun after the first has not ended.
        AppDriver.page(webView, "solterio://ReqShowIntersAD");
        assertPageGets("CMD_AD_INTER_SHOW_BUT_NOT_READY", "");
        assertTrue(logged("Interstitial showAd loadAd"));
    }

    @Test
    public void adsAskedForWhenNoneIsShownLeaveOverlaysHidden() throws Exception {
        start("2100"); // interstitials on, rewarded ads off
        assertTrue(overlaysHidden());

        // an interstitial is shown and closed; the page asks again before the next one has loaded
        AppDriver.page(webView, "solterio://ReqShowIntersAD");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // One task at a time, stopping once the ad has closed, so the next request comes before
        // the reload ends. At most 100 tasks are run.
        for (int i = 0; i < 100 && !logged("Interstitial onAdClosed"); i++) {
            main.runOneTask();
        }
        AppDriver.page(webView, "solterio://ReqShowIntersAD");
        assertPageGets("CMD_AD_INTER_SHOW_BUT_NOT_READY", "");
        AppDriver.runFor(300); // the new load ends
        assertTrue(overlaysHidden());

        // Rewarded ads are off with "2100", so this shows nothing.
        AppDriver.page(webView, "solterio://ReqShowRewardAD?sType=9");
        AppDriver.runFor(300);
        assertTrue(overlaysHidden());
    }

    @Test
    public void katagoRewardIsCheckedByTheServer() throws Exception {
        start("2010");
        login("kim", false);

        AppDriver.page(webView, "solterio://ReqShowRewardAD?sType=9");
        // asked again before the next ad has loaded: no ad, a new one loads
        AppDriver.page(webView, "solterio://ReqShowRewardAD?sType=9");
        // The second request finds no loaded ad and gets the NO_ADS toast.
        assertEquals(activity.getString(com.dalvetra.commonlibrary.R.string.NO_ADS), ShadowToast.getTextOfLatestToast());

        // sType, then the server's code: 0000 here, 1003 where the server refuses.
        assertPageGets("CMD_AD_REWARDED", "9,0000");
        // After the shown ad, a new one has been loaded into the slot.
        assertEquals(Boolean.TRUE, slotLoaded(RewardedAdKatago.shared()));
    }

    @Test
    public void katagoRewardRefusedByTheServerReachesThePageWithItsCode() throws Exception {
        start("2010");
        ServerStandIn.put("rewards/limits.properties", "2009=0\n"); // no Katago rewards today
        login("kim", false);

        AppDriver.page(webView, "solterio://ReqShowRewardAD?sType=9");
        assertPageGets("CMD_AD_REWARDED", "9,1003");
        assertEquals("code : 1003", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void territoryRewardGoesStraightToThePage() throws Exception {
        start("2010");

        AppDriver.page(webView, "solterio://ReqShowRewardAD?sType=1,0");
        // Passed on as sent, with no sign-in and no server check.
        assertPageGets("CMD_AD_REWARDED", "1,0");
    }

    @Test
    public void stepRewardIsCheckedByTheServer() throws Exception {
        start("2010");
        login("lee", false);

        AppDriver.page(webView, "solterio://ReqShowStepRewardAD?step=3");
        assertPageGets("CMD_AD_REWARDED", "2");
    }

    @Test
    public void bannerShowsHidesAndStaysHiddenForUsersWithoutBannerAds() throws Exception {
        start("2001");
        View banner = banner();
        assertEquals(View.VISIBLE, banner.getVisibility());

        AppDriver.page(webView, "solterio://hideBannderAd");
        assertEquals(View.GONE, banner.getVisibility());
        // Hidden banner, no margin: the WebView reaches the bottom.
        assertEquals(0, webViewBottomMargin());
        AppDriver.page(webView, "solterio://showBannderAd");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(dp(50), webViewBottomMargin());

        // sign-in resets the banner (OnResetBannerAdState), then the user's level removes it
        login("park", true);
        assertEquals(View.GONE, banner.getVisibility());
        AppDriver.page(webView, "solterio://showBannderAd");
        // After removal, showBannderAd leaves the banner gone.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(0, webViewBottomMargin());
    }

    int dp(int v) {
        // Truncated to int; 50 dp at density 2.0 is 100 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
    }
}
