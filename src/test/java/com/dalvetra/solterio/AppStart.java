package com.dalvetra.solterio;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches MainActivity with GlobalApplication under Robolectric, its host, lets the
 * main looper run the start flow against the server stand-in and prints what a user would see: the pages the
 * WebView loads, the messages to the page, dialogs, toasts and other screens started.
 * Not part of the test run (its name has no Test in it); run it with -Dtest=AppStart.
 * -Dsolterio.start.uri=solterio://open?x=1 starts it from a deep link; -Dsolterio.start.seconds sets how long it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("solterio.start.uri");
        if (uri != null && !uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        System.out.println("== launching MainActivity " + intent);
        MainActivity activity = AppDriver.launch(intent).get();
        WebView webView = AppDriver.webView(activity);
        long seconds = Long.getLong("solterio.start.seconds", 15);
        List<Dialog> seenDialogs = new ArrayList<>();
        List<Toast> seenToasts = new ArrayList<>();
        String[] lastUrl = {null};
        AppDriver.runUntil(() -> {
            String url = AppDriver.lastLoaded(webView);
            if (!Objects.equals(url, lastUrl[0])) {
                lastUrl[0] = url;
                System.out.println("== WebView loads: " + url);
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!seenDialogs.contains(d)) {
                    seenDialogs.add(d);
                    List<String> texts = new ArrayList<>();
                    if (d.getWindow() != null) {
                        AppDriver.collectTexts(d.getWindow().getDecorView(), texts);
                    }
                    System.out.println("== dialog: " + texts);
                }
            }
            for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                if (!seenToasts.contains(t)) {
                    seenToasts.add(t);
                    System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
            Intent started;
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("== screen started: " + started);
            }
            return false;
        }, seconds * 1000);
        System.out.println("== done after " + seconds + " s; activity finishing: " + activity.isFinishing());
    }
}
