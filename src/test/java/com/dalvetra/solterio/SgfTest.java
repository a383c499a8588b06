package com.dalvetra.solterio;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SGF game records and screenshots: saving, the document picker and .sgf files handed over by other apps. */
@RunWith(RobolectricTestRunner.class)
public class SgfTest {
    /**
     * This record contains no apostrophe or newline. It is URL-encoded for saving and is expected
     * back unchanged from a VIEW intent.
     */
    private static final String SGF = "(;GM[1]FF[4]SZ[19]PB[Black]PW[White];B[pd];W[dp])";
    /** A 2x1 PNG, as the page's canvas.toDataURL gives it. */
    private static final String PNG_BASE64 =
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAYAAAD0In+KAAAADklEQVR4nGP4z8AAQv8BD/kD/YURmXYAAAAASUVORK5CYII=";

    @Test
    public void saveSgfWritesToDownloadsThroughMediaStoreAndTellsThePage() throws Exception {
        MainActivity activity = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = AppDriver.webView(activity);
        // The media provider is set up before the page request, so the stream the app opens on its
        // inserted row leads to a real file.
        mediaStore(activity.getContentResolver(), MediaStore.Downloads.EXTERNAL_CONTENT_URI);

        // enc escapes the brackets, semicolons and parentheses of the record, so it stays a single
        // query value.
        AppDriver.page(webView, "solterio://save_sgf_to_mobile?sgf=" + enc(SGF) + "&filename=kifu1");
        AppDriver.idle();

        // The filename "kifu1" is expected to gain ".sgf" and to land in the solterio folder under
        // Downloads.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "solterio/kifu1.sgf");
        ContentValues row = lastInsert().getContentValues();
        assertEquals("Download/solterio", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("application/x-sgf", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The bytes are read back from the file mediaStore created, which shows that the app wrote
        // the record through the stream it got for its insert.
        assertEquals(SGF, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("Game record saved to Downloads: kifu1.sgf", AppDriver.latestToast());
        // The result arrives as a javascript: URL passed to loadUrl, not through
        // evaluateJavascript.
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('SGF_SAVE_SUCCESS','kifu1.sgf','"
                + saved.getAbsolutePath() + "')", AppDriver.lastLoaded(webView));
        // API 29+: no storage permission is asked for
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Null means no permission was asked for at all. Otherwise the request must not include
        // WRITE_EXTERNAL_STORAGE.
        assertTrue(asked == null
                || !List.of(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void saveSgfWithoutDataFails() throws Exception {
        MainActivity activity = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = AppDriver.webView(activity);

        // The sgf parameter is left out. The same message is expected both as the toast and as the
        // second argument of SGF_SAVE_FAILURE.
        AppDriver.page(webView, "solterio://save_sgf_to_mobile?filename=kifu1");
        AppDriver.idle();

        assertEquals("SGF 데이터가 없습니다.", AppDriver.latestToast());
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('SGF_SAVE_FAILURE','SGF 데이터가 없습니다.')",
                AppDriver.lastLoaded(webView));
    }

    @Test
    public void saveImgDataDecodesThePngIntoPicturesAndScansIt() throws Exception {
        MainActivity activity = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = AppDriver.webView(activity);
        mediaStore(activity.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The scanned paths are kept in a static list, so they are cleared to keep earlier tests
        // from satisfying the scan check.
        ShadowMediaScannerConnection.reset();

        AppDriver.page(webView, "solterio://save_img_data_to_mobile?imageData="
                + enc("data:image/png;base64," + PNG_BASE64) + "&timestamp=1700000000000");
        AppDriver.idle();

        ContentValues row = lastInsert().getContentValues();
        String name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // Only the shape of the name is checked: eight digits, an underscore and six digits, so
        // the test does not depend on which time is used.
        assertTrue(name, name.matches("solterio_screenshot_\\d{8}_\\d{6}\\.png"));
        assertEquals("Pictures/solterio_screenshots", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "solterio_screenshots/" + name);
        // A width of 2 shows that the decoded PNG was written, not the base64 text.
        assertEquals(2, BitmapFactory.decodeFile(saved.getAbsolutePath()).getWidth());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
        assertEquals("Screenshot saved to Pictures: " + name, AppDriver.latestToast());
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('SCREENSHOT_SAVE_SUCCESS','" + name + "','"
                + saved.getAbsolutePath() + "')", AppDriver.lastLoaded(webView));
    }

    @Test
    public void saveImgDataWithMalformedBase64Fails() throws Exception {
        MainActivity activity = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = AppDriver.webView(activity);

        // '@' and '*' are outside the base64 alphabet, so decoding the payload fails.
        AppDriver.page(webView, "solterio://save_img_data_to_mobile?imageData="
                + enc("data:image/png;base64,@@not*base64@@"));
        AppDriver.idle();

        assertEquals("이미지 데이터 형식이 잘못되었습니다", AppDriver.latestToast());
        assertEquals("javascript:G_VAR.MAIN_APP.OnRecvFromMobile('SCREENSHOT_SAVE_FAILURE','이미지 데이터 형식이 잘못되었습니다')",
                AppDriver.lastLoaded(webView));
    }

    @Test
    public void openSgfFromMobilePicksAFileAndSendsItsTextToThePage() throws Exception {
        MainActivity activity = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView webView = AppDriver.webView(activity);
        // a comment with an apostrophe and a second line
        String text = "(;GM[1]SZ[19]C[Black's opening]\n;B[pd])";
        // registerInputStream makes reading this URI return the record text, as the chosen
        // document would.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/17");
        shadowOf(activity.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));

        AppDriver.page(webView, "solterio://open_sgf_from_mobile");
        // The page request must start a picker for a result. RESULT_OK with the URI as data then
        // plays the user choosing that document.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        AppDriver.idle();

        // The apostrophe and the newline must survive the app's escaping and encoding on the way
        // to the page.
        assertEquals(text, sgfSentToPage(webView));
    }

    @Test
    public void viewIntentForSgfFileWaitsForThePageThenOpensIt() throws Exception {
        // The stream is registered on the application's resolver before launch, so it can be read
        // while the activity starts.
        Uri file = Uri.parse("content://com.example.files/shared/42");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(SGF.getBytes(StandardCharsets.UTF_8)));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/x-go-sgf");
        MainActivity activity = AppDriver.launch(view).get();
        WebView webView = AppDriver.webView(activity);
        AppDriver.idle();
        // String.valueOf turns a null script into "null", so contains works before anything has
        // been evaluated. No SGF may go out before the page is ready.
        assertFalse(String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("CMD_OPEN_SGF_FROM_FILE"));

        // ReadyLogin makes the app probe whether the page's receiver exists before it sends the
        // record.
        AppDriver.page(webView, "solterio://ReadyLogin");
        // the page is asked whether its receiver exists; not yet: asked again after a short wait
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                .contains("typeof G_VAR.MAIN_APP.OnRecvFromMobile === 'function'"));
        ValueCallback<String> answer = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // A "false" answer makes the app ask again after a delay. runFor(200) lets that delay
        // pass, and assertNotSame proves a new probe went out with a new callback.
        answer.onReceiveValue("false");
        AppDriver.runFor(200);
        assertNotSame(answer, shadowOf(webView).getLastEvaluatedJavascriptCallback());
        // Only after the receiver is reported ready does the record go to the page.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");

        assertEquals(SGF, sgfSentToPage(webView));
    }

    @Test
    public void viewIntentForAnotherFileShowsTheToastAndCloses() throws Exception {
        // A plain-text file: URI with no SGF type is expected to be refused.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/notes.txt"));
        MainActivity activity = AppDriver.launch(view).get();

        assertTrue(ShadowToast.showedToast("SGF 파일만 열 수 있습니다."));
        assertTrue(activity.isFinishing());
    }

    /** The text the page's OnRecvFromMobile('CMD_OPEN_SGF_FROM_FILE', arg) gets, as the page decodes it. */
    private static String sgfSentToPage(WebView webView) {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String call = "G_VAR.MAIN_APP.OnRecvFromMobile('CMD_OPEN_SGF_FROM_FILE',";
        // The assertion message is the whole script, so a failure shows what was actually sent.
        int at = script.indexOf(call);
        assertTrue(script, at >= 0);
        // read the single-quoted JS string literal as a JS engine would
        int i = at + call.length();
        // Single-quoted literal: in the loop below, a backslash takes the next character
        // literally, so 'a\'b' yields a'b, and reading stops at the first unescaped quote.
        assertEquals(script, '\'', script.charAt(i++));
        StringBuilder arg = new StringBuilder();
        for (char c; (c = script.charAt(i++)) != '\'';) {
            arg.append(c == '\\' ? script.charAt(i++) : c);
        }
        // A ')' right after the literal means the call has only this one argument.
        assertEquals("the literal must close the argument list: " + script, ')', script.charAt(i));
        return Uri.decode(arg.toString()); // the page's decodeURIComponent
    }

    /**
     * The platform's media provider, which Robolectric lacks: the next row inserted into the collection is written
     * to its public folder (RELATIVE_PATH/DISPLAY_NAME), as MediaStore does on a device.
     */
    private static void mediaStore(ContentResolver resolver, Uri collection) {
        ShadowContentResolver shadow = shadowOf(resolver);
        // Robolectric increments this id before each insert, so starting from 700 makes the next
        // insert return collection/701, the URI registered next.
        shadow.setNextDatabaseIdForInserts(700);
        // The supplier runs when the app opens an output stream on that URI, so it reads the row
        // inserted just before.
        shadow.registerOutputStreamSupplier(Uri.withAppendedPath(collection, "701"), () -> {
            ContentValues row = lastInsert().getContentValues();
            // RELATIVE_PATH is used as the directory type. For example, "Download/solterio"
            // resolves to the solterio folder inside the public Download folder, which is where
            // the save test looks.
            File dir = Environment.getExternalStoragePublicDirectory(
                    row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // mkdirs returns false when the folder already exists, and that result is not needed.
            dir.mkdirs();
            try {
                return new FileOutputStream(new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            } catch (FileNotFoundException e) {
                // A Supplier cannot throw checked exceptions, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
    }

    private static ShadowContentResolver.InsertStatement lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        // get throws when nothing was inserted, which fails the test at this point.
        return inserts.get(inserts.size() - 1);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
