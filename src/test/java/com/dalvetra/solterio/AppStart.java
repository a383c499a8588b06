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
 * -Dsolterio.start.page="solterio://A solterio://B?k=v" are the page's navigations (the bridge), one a second once the
 * page has loaded (at the latest from 5 s after the launch).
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
        List<String> page = new ArrayList<>(
                List.of(System.getProperty("solterio.start.page", "").trim().split("\\s+")));
        page.removeIf(String::isEmpty);
        long[] nextNavigation = {System.currentTimeMillis() + 5000};
        AppDriver.runUntil(() -> {
            String url = AppDriver.lastLoaded(webView);
            if (!Objects.equals(url, lastUrl[0])) {
                lastUrl[0] = url;
                System.out.println("== WebView loads: " + url);
                if (url != null && url.startsWith("file:")) {
                    nextNavigation[0] = Math.min(nextNavigation[0], System.currentTimeMillis() + 1000);
                }
            }
            if (!page.isEmpty() && System.currentTimeMillis() >= nextNavigation[0]) {
                String navigation = page.remove(0);
                System.out.println("== page navigates: " + navigation);
                AppDriver.page(webView, navigation);
                nextNavigation[0] = System.currentTimeMillis() + 1000;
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
            // the looper runs in short steps, so a new toast is the latest one
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            if (toasts.size() > seenToasts.size()) {
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast()
                        + (toasts.size() - seenToasts.size() > 1 ? " (and " + (toasts.size() - seenToasts.size() - 1) + " before it)" : ""));
                seenToasts.clear();
                seenToasts.addAll(toasts);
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
