/*
 * Checks that the ShowVersion bridge command builds its toast from the app version, the pres value
 * of the query and the package that installed the app. The test launches the activity, waits for
 * the WebView client to be set, records an installer for the app's own package, sends the page URL
 * and idles the looper before reading the newest toast.
 */
package com.dalvetra.solterio;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's ShowVersion: the version toast names the China store that installed the app (joined from the root BaseWVClient). */
@RunWith(RobolectricTestRunner.class)
public class ShowVersionTest {
    @Test
    public void showVersionNamesTheChinaStoreThatInstalledTheApp() throws Exception {
        MainActivity activity = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = AppDriver.webView(activity);
        AppDriver.runUntil(() -> shadowOf(webView).getWebViewClient() != null, 10000);
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.baidu.appsearch");

        AppDriver.page(webView, "solterio://ShowVersion?pres=1");
        AppDriver.idle();

        String toast = AppDriver.latestToast();
        assertTrue(toast, toast.startsWith("AppVer : "));
        // The expected text for pres=1 ends with a newline, " pres : 1", a newline and the
        // installer package in parentheses.
        assertTrue(toast, toast.endsWith("\n pres : 1\n (com.baidu.appsearch)"));
    }
}
