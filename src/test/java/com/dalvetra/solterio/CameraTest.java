/*
 * Drives the camera stone finder under Robolectric from the page's URL to the result coming back.
 * MainActivity starts CameraFindStoneMainActivity for a result. Each test builds that screen from
 * the captured intent and answers its permission request, and finishAndReturn hands its result
 * back to MainActivity. setUp points the analysis URL and the picture path at fixtures through two
 * system properties, and tearDown puts back the values they had. Each test then checks a toast,
 * the result code, the script evaluated in the WebView, the navigation destination or the photo
 * files on disk.
 */
package com.dalvetra.solterio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.solterio.libcamerafindstone.CameraFindStoneMainActivity;
import com.solterio.libcamerafindstone.R;
import com.solterio.libcamerafindstone.fragments.CameraFragment;
import com.solterio.libcamerafindstone.fragments.PhotoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera stone finder as the page opens it: solterio://camera -> MainActivity.OnOpenCameraActivity ->
 * CameraFindStoneMainActivity (for a result) -> PermissionsFragment -> CameraFragment / GalleryFragment, the
 * analysis server stand-in (stubs/server CameraEndpoints) and the result back to the page (CMD_RECEIVE_SGF).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * These counts reach the screen, where captureSendsTheBoardOfThePictureToThePage reads them
     * back as "Analyses left: 3 / 5".
     */
    private static final String OPEN_CAMERA = "solterio://camera?camera_analysis_remain_cnt=3"
            + "&camera_analysis_total_cnt=5&display_camera_analysis_cnt=true";
    /** The board in stubs/camera/board.jpg. */
    private static final String BOARD_SGF = "(;GM[1]FF[4]SZ[19]AB[dd][dp][pp]AW[pd][jj])";
    /**
     * Keys of the system properties that setUp sets, one for the upload URL and one for the
     * picture file.
     */
    private static final String URL_PROPERTY = "solterio.camera.analysis.url";
    private static final String IMAGE_PROPERTY = "solterio.camera.image";

    /**
     * These hold the values the two properties had before setUp, or null when they were unset.
     */
    private String oldUrl;
    private String oldImage;
    /**
     * A fresh MainActivity is launched for each test, and every test asserts against its WebView.
     */
    private MainActivity main;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // The old values are saved before they are overwritten, because system properties belong
        // to the whole JVM and would otherwise outlast this test.
        oldUrl = System.getProperty(URL_PROPERTY);
        oldImage = System.getProperty(IMAGE_PROPERTY);
        // until pom.xml's surefire systemPropertyVariables set them
        System.setProperty(URL_PROPERTY, "http://127.0.0.1/api/uploadfile");
        // stubs() resolves to an absolute path, so the picture is found whatever the working
        // directory is.
        System.setProperty(IMAGE_PROPERTY, ServerStandIn.stubs().resolve("camera/board.jpg").toString());
        main = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        webView = AppDriver.webView(main);
    }

    @After
    public void tearDown() {
        restore(URL_PROPERTY, oldUrl);
        restore(IMAGE_PROPERTY, oldImage);
    }

    private static void restore(String key, String value) {
        // System.setProperty throws on a null value, so a property that was unset before the test
        // is cleared instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** The page opens the camera; returns the intent MainActivity started for a result. */
    private Intent openCameraFromPage() {
        AppDriver.page(webView, OPEN_CAMERA);
        ShadowActivity.IntentForResult started;
        // Each call removes the next recorded start-for-result intent and returns null once none
        // are left. Starts of other activities are skipped until one names
        // CameraFindStoneMainActivity.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            // An implicit intent has no component, so it is skipped rather than dereferenced.
            if (started.intent.getComponent() != null
                    && CameraFindStoneMainActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                return started.intent;
            }
        }
        throw new AssertionError("CameraFindStoneMainActivity was not started for a result");
    }

    private static ActivityController<CameraFindStoneMainActivity> startCamera(Intent intent) {
        // setup() takes the screen through create, start and resume. Building it from the captured
        // intent gives it the extras MainActivity put there, such as the analysis counts.
        return Robolectric.buildActivity(CameraFindStoneMainActivity.class, intent).setup();
    }

    /** Answers the permission request the camera screen made, as the user would. */
    private static void answerPermission(CameraFindStoneMainActivity camera, boolean grant) {
        // The test fails here if the screen never called requestPermissions.
        ShadowActivity.PermissionsRequest req = shadowOf(camera).getLastRequestedPermission();
        assertNotNull("no permission request", req);
        // Every requested permission gets the same answer: a request for two permissions gets two
        // PERMISSION_GRANTED entries, or two PERMISSION_DENIED entries.
        int[] results = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On a grant, the permission is also recorded in the application, so later permission
        // checks agree with the callback. A denial leaves the recorded permissions unchanged.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
        }
        // Robolectric shows no permission dialog, so the callback is invoked directly.
        camera.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
    }

    private static NavController nav(CameraFindStoneMainActivity camera) {
        return Navigation.findNavController(camera, R.id.fragment_container);
    }

    private static boolean at(CameraFindStoneMainActivity camera, int destination) {
        // getCurrentDestination is null before a graph is set, so the null check has to come
        // before reading the id.
        return nav(camera).getCurrentDestination() != null && nav(camera).getCurrentDestination().getId() == destination;
    }

    /** The camera screen finishes; its result goes back to MainActivity as the framework would hand it. */
    private void finishAndReturn(CameraFindStoneMainActivity camera, Intent started) {
        // The result is read only once the screen is finishing, so it is the one the screen leaves
        // behind.
        assertTrue("camera screen did not finish", AppDriver.runUntil(camera::isFinishing, 20000));
        // Robolectric does not pass results between activities. receiveResult matches `started` to
        // its request code and calls main's onActivityResult.
        shadowOf(main).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        AppDriver.idle();
    }

    @Test
    public void deniedPermissionShowsToastGoesBackAndSendsNothing() {
        Intent started = openCameraFromPage();
        CameraFindStoneMainActivity camera = startCamera(started).get();

        answerPermission(camera, false);
        AppDriver.idle();

        assertEquals(main.getString(R.string.camera_permission_request_denied), AppDriver.latestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        finishAndReturn(camera, started);
        // Null means nothing was evaluated in the WebView since launch, so the page got neither a
        // board nor an error.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void captureSendsTheBoardOfThePictureToThePage() {
        Intent started = openCameraFromPage();
        CameraFindStoneMainActivity camera = startCamera(started).get();
        answerPermission(camera, true);
        // The capture button appears only after CameraFragment has laid out its views, so the test
        // waits for both the destination and the view.
        assertTrue(AppDriver.runUntil(() -> at(camera, R.id.camera_fragment)
                && camera.findViewById(R.id.camera_capture_button) != null, 5000));

        TextView remain = camera.findViewById(R.id.camera_analysis_remain_count);
        assertEquals("Analyses left: 3 / 5", remain.getText().toString());
        // The tap captures the picture named by IMAGE_PROPERTY, board.jpg, whose analysis is
        // BOARD_SGF.
        camera.findViewById(R.id.camera_capture_button).performClick();

        finishAndReturn(camera, started);
        // BOARD_SGF contains no quote or backslash, so it appears unescaped inside the
        // single-quoted argument.
        assertEquals("G_VAR.MAIN_APP.OnRecvFromMobile('CMD_RECEIVE_SGF','" + BOARD_SGF + "')",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void unreadablePictureShowsAnalysisError() {
        // a 12x12 picture: too small for the server to read a 19x19 grid from
        System.setProperty(IMAGE_PROPERTY, ServerStandIn.stubs().resolve("camera/too-small.jpg").toString());
        // The permission is granted before launch, so the test waits for the capture button
        // without answering any request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent started = openCameraFromPage();
        CameraFindStoneMainActivity camera = startCamera(started).get();
        assertTrue(AppDriver.runUntil(() -> camera.findViewById(R.id.camera_capture_button) != null, 5000));

        // volume-down takes the picture
        camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));

        // Objects.equals tolerates a null toast while nothing has been shown yet. The expected
        // text is camera_analysis_error formatted with 2.
        assertTrue(AppDriver.runUntil(() -> Objects.equals(main.getString(R.string.camera_analysis_error, 2),
                AppDriver.latestToast()), 20000));
    }

    @Test
    public void galleryShowsACapturedPhotoAndDeletesIt() {
        // The permission is granted up front, as in the previous test, so no request has to be
        // answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent started = openCameraFromPage();
        CameraFindStoneMainActivity first = startCamera(started).get();
        assertTrue(AppDriver.runUntil(() -> first.findViewById(R.id.camera_capture_button) != null, 5000));
        first.findViewById(R.id.camera_capture_button).performClick();
        finishAndReturn(first, started);
        // The directory is expected to hold exactly the one file from this capture. photos[0] is
        // used later both to find the gallery page and to check the deletion.
        File[] photos = CameraFragment.Companion.getOutputDirectory(main).listFiles();
        assertEquals(1, photos.length);

        // A second camera screen is opened from the page in the same way, and its photo button
        // leads to the gallery.
        CameraFindStoneMainActivity camera = startCamera(openCameraFromPage()).get();
        assertTrue(AppDriver.runUntil(() -> camera.findViewById(R.id.photo_view_button) != null, 5000));
        camera.findViewById(R.id.photo_view_button).performClick();
        assertTrue(AppDriver.runUntil(() -> at(camera, R.id.gallery_fragment), 5000));

        // The gallery is the primary navigation fragment of the NavHost that sits in
        // fragment_container. The pages it shows are its child fragments.
        Fragment gallery = camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        // A PhotoFragment whose "file_name" argument equals the captured file's absolute path
        // shows that the gallery displays that photo.
        assertTrue(AppDriver.runUntil(() -> gallery.getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PhotoFragment && photos[0].getAbsolutePath()
                        .equals(f.requireArguments().getString("file_name"))), 5000));

        camera.findViewById(R.id.delete_button).performClick();
        // The deletion needs a confirmation, which is given by pressing the latest dialog's
        // positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // The file is gone from disk, and the navigation is expected to return to the camera
        // fragment.
        assertFalse(photos[0].exists());
        assertTrue(AppDriver.runUntil(() -> at(camera, R.id.camera_fragment), 5000));
    }
}
