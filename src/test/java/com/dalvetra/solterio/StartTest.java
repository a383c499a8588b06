/*
 * Two Robolectric tests. One inflates the common library's activity_main layout and checks that it
 * has a ConstraintLayout container and a WebView, and that the app and the Google library resolve
 * app_name to the same text. The other launches MainActivity through AppDriver, sends a back press
 * and checks that the page was given the JavaScript back-button call.
 */
package com.dalvetra.solterio;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The build's resources by the given ids, and the app's start under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void givenRInflatesActivityMainWithItsWebView() {
        Context context = RuntimeEnvironment.getApplication();
        // With a null parent, inflate returns the layout's own root view, so the lookups below
        // search only this layout.
        View root = LayoutInflater.from(context).inflate(com.dalvetra.commonlibrary.R.layout.activity_main, null);
        assertTrue(root.findViewById(com.dalvetra.commonlibrary.R.id.main_container) instanceof ConstraintLayout);
        assertTrue(root.findViewById(com.dalvetra.commonlibrary.R.id.webView) instanceof WebView);
        assertEquals(context.getString(R.string.app_name), context.getString(com.dalvetra.libgoogle.R.string.app_name));
    }

    @Test
    public void mainActivityStartsAndPassesTheBackButtonToThePage() throws Exception {
        MainActivity activity = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = AppDriver.webView(activity);
        assertNotNull(webView);

        // Going through the dispatcher runs the back handling the activity registered, as a real
        // key press would.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('BACK_BUTTON','')", AppDriver.lastLoaded(webView));
    }
}
