/*
 * Hosts the camera stone-finding screen and acts as the bridge between its launcher and the code
 * that calls NavigationInterface. On creation it copies the analysis counters and display flag
 * from the launching intent into preferences. After each resume it hides the system bars.
 * Volume-down presses are turned into a local broadcast. An analysis reply from the server is
 * parsed and handed back to the caller with setResult before the activity finishes.
 */
package com.solterio.libcamerafindstone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solterio.libcamerafindstone.databinding.CameraFindStoneActivityMainBinding
import com.dalvetra.commonlibrary.BaseGlobalApplication
import com.dalvetra.commonlibrary.utils.CUtils
import org.json.JSONObject

/**
 * Action and extra key shared by onKeyDown and whatever local receivers listen for forwarded key
 * presses.
 */
const val KEY_EVENT_ACTION = "key_event_action"
const val KEY_EVENT_EXTRA = "key_event_extra"

/**
 * Delay in milliseconds between onResume and hiding the system bars.
 */
internal const val IMMERSIVE_FLAG_TIMEOUT = 500L

class CameraFindStoneMainActivity : AppCompatActivity(), NavigationInterface {
    private val TAG = "[WebSolterio] ${javaClass.simpleName}"

    private lateinit var activityMainBinding : CameraFindStoneActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityMainBinding = CameraFindStoneActivityMainBinding.inflate(layoutInflater)
        setContentView(activityMainBinding.root)

        // Missing extras fall back to 0 and false. These values are written to preferences on
        // every onCreate, so a launch without extras overwrites earlier counts with the defaults.
        val cameraAnalysisRemainCnt = intent.getIntExtra("camera_analysis_remain_cnt", 0)
        val cameraAnalysisTotalCnt = intent.getIntExtra("camera_analysis_total_cnt", 0)
        val displayCameraAnalysisRemainCnt = intent.getBooleanExtra("display_camera_analysis_cnt", false)

        CUtils.SetPrefInt("PREF_CAMERA_ANALYSIS_REMAIN_CNT", cameraAnalysisRemainCnt)
        CUtils.SetPrefInt("PREF_CAMERA_ANALYSIS_TOTAL_CNT", cameraAnalysisTotalCnt)
        CUtils.SetPrefBoolean("PREF_DISPLAY_CAMERA_ANALYSIS_REMAIN_CNT", displayCameraAnalysisRemainCnt)

        CUtils.LOGD(TAG, "onCreate cameraAnalysisRemainCnt:$cameraAnalysisRemainCnt")
        CUtils.LOGD(TAG, "onCreate cameraAnalysisTotalCnt:$cameraAnalysisTotalCnt")
        CUtils.LOGD(TAG, "onCreate displayCameraAnalysisRemainCnt:$displayCameraAnalysisRemainCnt")
    }

    override fun onResume() {
        super.onResume()

        // Posted on the container view, so the bars are hidden 500 ms after every resume,
        // including a return from the background.
        activityMainBinding.fragmentContainer.postDelayed({
            hideSystemUI()
        }, IMMERSIVE_FLAG_TIMEOUT)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Volume-down is consumed by returning true, so the system volume does not change; its
            // key code is broadcast instead. All other keys get default handling.
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                val eventIntent = Intent(KEY_EVENT_ACTION)
                eventIntent.putExtra(KEY_EVENT_EXTRA, keyCode)
                LocalBroadcastManager.getInstance(this).sendBroadcast(eventIntent)
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onBackPressed() {
        // Only on API 29 exactly does back use finishAfterTransition; every other level uses the
        // default back handling.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.Q)
            finishAfterTransition()
        else super.onBackPressed()
    }

    private fun hideSystemUI() {
        // Content is laid out behind the bars, which stay hidden except for a short reappearance
        // after a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, activityMainBinding.fragmentContainer).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Expects JSON with an int "result" and a string "sgf". For {"result":0,"sgf":"x"} no toast is
     * shown and RESULT_OK is returned carrying sgf "x" and error 0. A positive result shows an
     * error toast but still returns the sgf. Malformed JSON or a missing key throws, shows the
     * exception toast, and leaves the activity open with no result set.
     */
    override fun moveToMainWithCameraAnalysisResult(serverResult: String) {
        try {
            val result = JSONObject(serverResult)
            val error = result.getInt("result")
            CUtils.LOGD(TAG, "카메라 형세 분석 error $error")
            if (error > 0) { // ERROR 상태
                val errorMsg = getString(R.string.camera_analysis_error, error)
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
            }
            val sgf = result.getString("sgf")

            val intent = Intent(this, BaseGlobalApplication.AppManager.shared().GetBaseMainActivity().javaClass).apply {
                putExtra("sgf", sgf)
                putExtra("error", error)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, "카메라 형세 분석 result parse exception: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Goes through onBackPressed so the API-specific finish behaviour applies here as well.
     */
    override fun returnToMainWithoutPermission() {
        onBackPressed()
    }

    override fun clickBackButton() {
        onBackPressed()
    }

}
