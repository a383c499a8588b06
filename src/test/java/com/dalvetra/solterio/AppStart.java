package com.dalvetra.solterio;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches MainActivity with GlobalApplication under Robolectric, its host, lets the
 * main looper run the start flow against the server stand-in and prints what a user would see: the pages the
 * WebView loads, the messages to the page, dialogs, toasts and other screens started.
 * Not part of the test run (its name has no Test in it); run it with -Dtest=AppStart.
 * -Dsolterio.start.uri=solterio://open?x=1 starts it from a deep link; -Dsolterio.start.seconds sets how long it runs.
 * -Dsolterio.start.page="solterio://A solterio://B?k=v" are the page's navigations (the bridge), one a second once the
 * page has loaded (at the latest from 5 s after the launch).
 * -Dsolterio.start.data=NAME lays the case folder stubs/server/cases/NAME over the server's data before the launch
 * (web-update, file-update, maintenance, app-maintenance, forced-update, no-cfg); -Dsolterio.start.data.after=NAME
 * once the page has loaded (a changed cfg for the patch check after SolterioLogin). -Dsolterio.start.newuri=URI is
 * delivered as a new intent (onNewIntent) after the page's navigations. At the end the user leaves the app
 * (picture-in-picture if the page's setting allows it) and the activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadLog.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("solterio.start.uri");
        if (uri != null && !uri.isEmpty()) {
            // A deep link arrives as ACTION_VIEW with the URI as data.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        System.out.println("== launching MainActivity " + intent);
        ServerStandIn.start();
        String data = System.getProperty("solterio.start.data", "");
        if (!data.isEmpty()) {
            // Laid over before the launch, so the start reads the changed data.
            ServerStandIn.overlay(data);
        }
        ActivityController<MainActivity> controller = AppDriver.launchOnData(intent);
        MainActivity activity = controller.get();
        WebView webView = AppDriver.webView(activity);
        long seconds = Long.getLong("solterio.start.seconds", 15);
        List<Dialog> seenDialogs = new ArrayList<>();
        List<Toast> seenToasts = new ArrayList<>();
        // One-element arrays let the lambda below change these values, since it can only capture
        // effectively final locals.
        int[] printed = {0};
        String[] dataAfter = {System.getProperty("solterio.start.data.after", "")};
        String[] newUri = {System.getProperty("solterio.start.newuri", "")};
        List<String> page = new ArrayList<>(
                List.of(System.getProperty("solterio.start.page", "").trim().split("\\s+")));
        // An unset property splits to [""], which is dropped here.
        page.removeIf(String::isEmpty);
        // Navigations start 5 s after the launch at the latest, or 1 s after the first file: page
        // load.
        long[] nextNavigation = {System.currentTimeMillis() + 5000};
        AppDriver.runUntil(() -> {
            while (printed[0] < LoadLog.of(webView).size()) {
                String url = LoadLog.of(webView).get(printed[0]++);
                System.out.println("== WebView loads: " + url);
                if (url.startsWith("file:")) {
                    nextNavigation[0] = Math.min(nextNavigation[0], System.currentTimeMillis() + 1000);
                    if (!dataAfter[0].isEmpty()) {
                        System.out.println("== server data: " + dataAfter[0]);
                        // Applied once, at the first file: load.
                        overlay(dataAfter[0]);
                        dataAfter[0] = "";
                    }
                }
            }
            if (!page.isEmpty() && System.currentTimeMillis() >= nextNavigation[0]) {
                String navigation = page.remove(0);
                System.out.println("== page navigates: " + navigation);
                AppDriver.page(webView, navigation);
                nextNavigation[0] = System.currentTimeMillis() + 1000;
            } else if (!newUri[0].isEmpty() && System.currentTimeMillis() >= nextNavigation[0]) {
                System.out.println("== new intent: " + newUri[0]);
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(newUri[0])));
                newUri[0] = "";
            }
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (!seenDialogs.contains(d)) {
                    seenDialogs.add(d);
                    System.out.println("== dialog: " + AppDriver.dialogTexts(d));
                }
            }
            // the looper runs in short steps, so a new toast is the latest one
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            // Counted by size; the text printed is that of the newest toast.
            if (toasts.size() > seenToasts.size()) {
                System.out.println("== toast: " + ShadowToast.getTextOfLatestToast()
                        + (toasts.size() - seenToasts.size() > 1 ? " (and " + (toasts.size() - seenToasts.size() - 1) + " before it)" : ""));
                seenToasts.clear();
                seenToasts.addAll(toasts);
            }
            Intent started;
            // Drains every screen started since the last round.
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("== screen started: " + started);
            }
            // Never true, so the loop runs the whole time.
            return false;
        }, seconds * 1000);
        if (!activity.isFinishing()) {
            // the user leaves the app; the system enters picture-in-picture when the activity asks for it
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
            controller.userLeaving();
            System.out.println("== the user leaves the app; picture-in-picture: " + activity.isInPictureInPictureMode());
            if (activity.isInPictureInPictureMode()) {
                // Delivered here so the activity handles the mode change.
                activity.onPictureInPictureModeChanged(true, new Configuration());
            }
            controller.pause().stop().destroy();
            // Loads made while the activity was torn down.
            while (printed[0] < LoadLog.of(webView).size()) {
                System.out.println("== WebView loads: " + LoadLog.of(webView).get(printed[0]++));
            }
        }
        System.out.println("== done after " + seconds + " s; activity finishing: " + activity.isFinishing());
    }

    private static void overlay(String data) {
        try {
            ServerStandIn.overlay(data);
        } catch (java.io.IOException e) {
            // The lambda cannot throw a checked IOException.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
