package com.dalvetra.solterio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.credentials.ICredentialManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.dalvetra.commonlibrary.app.CCfg;
import com.dalvetra.commonlibrary.constants.ConstantsAd;
import com.dalvetra.commonlibrary.constants.ConstantsPop;
import com.dalvetra.commonlibrary.network.NetworkTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import standin.credentials.CredentialServiceStandIn;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as its host would: the server stand-in, WorkManager's start-up provider, MainActivity, the main
 * looper, and the page's side of the bridge (shared/GUIDE.md §8).
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts the server stand-in and WorkManager's start-up, then launches MainActivity with the intent. */
    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        ServerStandIn.start();
        return launchOnData(intent);
    }

    /** As launch, on the server data as it is now (after ServerStandIn.start() and put(...)). */
    public static ActivityController<MainActivity> launchOnData(Intent intent) throws Exception {
        // First, so no static from the previous test reaches this launch.
        freshProcess();
        // install-time permissions, which a device grants from the manifest
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.HIDE_OVERLAY_WINDOWS);
        // a device names the app's process after its package when the manifest names none; Robolectric leaves it
        // null, and WorkManager then takes the app for a secondary process and runs no work
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        // The authority is the package name plus ".androidx-startup", as androidx.startup declares
        // its provider.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dalvetra.solterio.androidx-startup");
        // the platform credential service, an empty binder in Robolectric (Google sign-in: stubs/java/standin)
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager.class,
                new CredentialServiceStandIn());
        // Threads alive before the launch; workDone counts only those started after.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // the flow that onCreate started ends within this launch, also where the activity is finishing: a thread of
        // it left running would reach the next test's main looper after freshProcess()
        runUntil(() -> startFlowSettled(activity) && workDone(before), 20000);
        idle();
        return controller;
    }

    /**
     * The start flow has run its course: the page is set up, or a dialog other than the progress dialog waits for the
     * user (maintenance, new version, errors), or the start failed with its toast.
     */
    public static boolean startFlowSettled(MainActivity activity) {
        // A set WebViewClient marks the page as set up.
        if (shadowOf(webView(activity)).getWebViewClient() != null
                || activity.getString(com.dalvetra.commonlibrary.R.string.ERROR_START_APP).equals(latestToast())) {
            return true;
        }
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog holding progress_text is the progress dialog, which does not end the flow.
        return d != null && d.isShowing() && d.getWindow() != null
                && d.getWindow().getDecorView().findViewById(com.dalvetra.commonlibrary.R.id.progress_text) == null;
    }

    /** The app's threads started since before (cfg, zip, ETag) have ended, and NetworkTask's requests have answered. */
    private static boolean workDone(Set<Thread> before) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is the name Java gives an unnamed new Thread ("Thread-0", "Thread-1",
            // ...). Named and pool threads are not counted here.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                return false;
            }
        }
        try {
            // EXECUTOR is a private static of NetworkTask; renaming it makes every launch fail
            // with AssertionError.
            Field executor = NetworkTask.class.getDeclaredField("EXECUTOR");
            executor.setAccessible(true);
            return ((ThreadPoolExecutor) executor.get(null)).getActiveCount() == 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A launch is a new process on a device: the app's process-wide state (the parsed cfgs, the popup and ad flags
     * set from them) starts empty. Robolectric keeps plain statics from one test to the next.
     */
    public static void freshProcess() {
        // Each value here must equal its state at process start; a new process-wide static needs a
        // line here too.
        CCfg.shared().SetData(null);
        CCfg.shared().SetGlobalData(null);
        CCfg.shared().mFlag = "";
        ConstantsPop.EVENT_POP_ON = false;
        ConstantsPop.EVENT_POP_URL = "";
        ConstantsPop.EVENT_POP_STIME = 0L;
        ConstantsPop.EVENT_POP_ETIME = 0L;
        ConstantsPop.EVENT_SHOW = 0;
        ConstantsAd.AD_ENABLE = false;
        ConstantsAd.AD_ENABLE_INTERS = false;
        ConstantsAd.AD_ENABLE_REWARD = false;
        ConstantsAd.AD_ENABLE_BANNER = false;
        ConstantsAd.AD_COMPANY = "";
    }

    /** Runs the main looper (and lets worker threads answer) until the condition holds or the time is up. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        // Wall-clock time. Each round moves the looper's clock by 50 ms, then sleeps 20 ms so
        // worker threads can answer.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt for the caller and gives up with false.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One more check once the time is up.
        return condition.getAsBoolean();
    }

    public static void runFor(long millis) {
        // Never ends early: runs the main looper for the whole time.
        runUntil(() -> false, millis);
    }

    public static void idle() {
        // Runs the main-looper tasks due within the next 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(com.dalvetra.commonlibrary.R.id.webView);
    }

    /** The last URL (or javascript: message) given to the WebView's loadUrl. */
    public static String lastLoaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The page navigates to a solterio:// URL: the app's WebViewClient handles it. */
    public static boolean page(WebView webView, String url) {
        // Calls the client directly; true means it handled the URL. With no client set yet, the
        // call fails with NullPointerException.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The texts a user sees in the dialog that was shown last, or an empty list. */
    public static List<String> latestDialogTexts() {
        return dialogTexts(ShadowDialog.getLatestDialog());
    }

    /** The texts a user sees in the dialog, or an empty list. */
    public static List<String> dialogTexts(Dialog d) {
        List<String> out = new ArrayList<>();
        if (d != null && d.getWindow() != null) {
            collectTexts(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The dialog shown (now or before) with the text, or null. */
    public static Dialog shownWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (dialogTexts(d).contains(text)) {
                return d;
            }
        }
        return null;
    }

    private static void collectTexts(View v, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** An app (its launcher activity) is installed on the device. */
    public static void installLaunchable(String pkg, String cls) {
        ComponentName c = new ComponentName(pkg, cls);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // With the launcher filter, a launch intent for the package resolves to this activity.
        pm.addIntentFilterForActivity(c, launcher);
    }

    /** A query value as the page encodes it. */
    public static String enc(String s) throws Exception {
        // Form encoding: "a b" becomes "a+b", and non-ASCII text becomes its UTF-8 bytes as %XX.
        return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
    }
}
