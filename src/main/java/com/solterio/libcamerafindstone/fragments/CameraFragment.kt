package com.solterio.libcamerafindstone.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import com.dalvetra.commonlibrary.utils.CUtils
import com.solterio.libcamerafindstone.KEY_EVENT_ACTION
import com.solterio.libcamerafindstone.KEY_EVENT_EXTRA
import com.solterio.libcamerafindstone.NavigationInterface
import com.solterio.libcamerafindstone.R
import com.solterio.libcamerafindstone.databinding.CameraUiContainerBinding
import com.solterio.libcamerafindstone.databinding.FragmentCameraBinding
import com.solterio.libcamerafindstone.utils.BitmapUtil
import com.solterio.libcamerafindstone.utils.BitmapUtil.Companion.customRotate
import com.solterio.libcamerafindstone.utils.BitmapUtil.Companion.toSquare
import com.solterio.libcamerafindstone.utils.CameraTerritoryAnalysisServerUtil
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 카메라 화면: 프리뷰, 촬영, 형세 분석 요청
 */
class CameraFragment : Fragment() {
    /**
     * The binding exists only between onCreateView and onDestroyView. fragmentCameraBinding throws
     * outside that span.
     */
    private var _fragmentCameraBinding: FragmentCameraBinding? = null
    private val fragmentCameraBinding get() = _fragmentCameraBinding!!
    private var cameraUiContainerBinding: CameraUiContainerBinding? = null

    private lateinit var navigationInterface: NavigationInterface
    private lateinit var cameraExecutor: ExecutorService
    /**
     * This stays null until the camera provider listener runs, and takePicture does nothing before
     * then.
     */
    private var imageCapture: ImageCapture? = null

    // Volume-down, re-sent by the activity as KEY_EVENT_ACTION, takes a picture.
    private val volumeDownReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra reads as KEYCODE_UNKNOWN and is ignored. The safe call makes the
            // click a no-op once the UI binding is cleared.
            if (intent.getIntExtra(KEY_EVENT_EXTRA, KeyEvent.KEYCODE_UNKNOWN) == KeyEvent.KEYCODE_VOLUME_DOWN) {
                cameraUiContainerBinding?.cameraCaptureButton?.performClick()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _fragmentCameraBinding = FragmentCameraBinding.inflate(inflater, container, false)
        return fragmentCameraBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navigationInterface = requireActivity() as NavigationInterface
        // This is a single thread, so capture callbacks run one at a time off the main thread.
        // That is why onCaptureSuccess may call the blocking requestCameraAnalysis.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // This is registered once per view and unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(view.context)
            .registerReceiver(volumeDownReceiver, IntentFilter(KEY_EVENT_ACTION))

        fragmentCameraBinding.backButton.setOnClickListener {
            navigationInterface.clickBackButton()
        }

        updateCameraUi()
        setUpCamera()
    }

    override fun onResume() {
        super.onResume()
        // 권한이 없어졌으면 권한 화면으로 돌아간다
        if (!PermissionsFragment.hasPermissions(requireContext())) {
            // This covers a permission revoked while the fragment was in the background.
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .navigate(R.id.action_camera_to_permissions)
        }
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(volumeDownReceiver)
        // shutdown rejects new tasks but lets a running capture callback finish. That callback
        // uses the activity it captured, not the view.
        cameraExecutor.shutdown()
        cameraUiContainerBinding = null
        _fragmentCameraBinding = null
        super.onDestroyView()
    }

    private fun updateCameraUi() {
        // With attachToParent true, the controls are added on top of the preview in the fragment
        // root.
        cameraUiContainerBinding = CameraUiContainerBinding.inflate(
            LayoutInflater.from(requireContext()), fragmentCameraBinding.root, true)
        val ui = cameraUiContainerBinding!!

        // CameraFindStoneMainActivity가 저장한 남은 분석 횟수 표시
        if (CUtils.GetPrefBoolean(PREF_DISPLAY_CAMERA_ANALYSIS_REMAIN_CNT)) {
            // The format arguments are remaining count, then total count.
            ui.cameraAnalysisRemainCount.text = getString(R.string.camera_analysis_remain_count,
                CUtils.GetPrefInt(PREF_CAMERA_ANALYSIS_REMAIN_CNT), CUtils.GetPrefInt(PREF_CAMERA_ANALYSIS_TOTAL_CNT))
            ui.cameraAnalysisRemainCount.visibility = View.VISIBLE
        } else {
            ui.cameraAnalysisRemainCount.visibility = View.GONE
        }

        ui.cameraCaptureButton.setOnClickListener { takePicture() }

        ui.photoViewButton.setOnClickListener {
            Navigation.findNavController(requireActivity(), R.id.fragment_container)
                .navigate(R.id.action_camera_to_gallery)
        }
    }

    private fun setUpCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            // The listener can run after the view is destroyed. It returns without binding in that
            // case.
            val binding = _fragmentCameraBinding ?: return@addListener
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build()
            imageCapture = ImageCapture.Builder().build()
            // Unbinding first means a repeated setUp leaves only this preview and capture bound.
            cameraProvider.unbindAll()
            try {
                // Binding to viewLifecycleOwner stops the camera when the view is destroyed, not
                // when the fragment is.
                cameraProvider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
                preview.setSurfaceProvider(binding.viewFinder.surfaceProvider)
            } catch (e: Exception) {
                CUtils.LOGE(TAG, "bindToLifecycle failed: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun takePicture() {
        // A tap before the camera is bound does nothing.
        val imageCapture = imageCapture ?: return
        // The activity is taken here on the main thread because the callback runs on
        // cameraExecutor.
        val activity = requireActivity()
        // getOutputDirectory creates the folder if it does not exist.
        val outputDirectory = getOutputDirectory(activity)

        imageCapture.takePicture(cameraExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                // 오버레이의 정사각형 영역만 JPEG으로 만든다
                val bitmap = BitmapUtil.imageProxyToBitmap(image)
                    .customRotate(image.imageInfo.rotationDegrees.toFloat())
                    .toSquare()
                // The ImageProxy must be closed to release its buffer. It is closed as soon as the
                // bitmap exists.
                image.close()
                val jpeg = BitmapUtil.bitmap2JPG(bitmap)

                // Names are timestamps down to the millisecond, so sorting by name, as
                // GalleryFragment does, orders photos by time.
                val photoFile = File(outputDirectory,
                    SimpleDateFormat(FILENAME_FORMAT).format(Date()) + "." + CameraTerritoryAnalysisServerUtil.FILE_EXT)
                try {
                    photoFile.writeBytes(jpeg)
                } catch (e: IOException) {
                    CUtils.LOGE(TAG, "photo save failed: ${e.message}")
                }

                // Analysis is still requested when saving fails, because the JPEG is already in
                // memory.
                requestCameraAnalysis(activity, jpeg)
            }

            override fun onError(exception: ImageCaptureException) {
                CUtils.LOGE(TAG, "takePicture failed: ${exception.message}")
            }
        })
    }

    companion object {
        private val TAG = "[WebSolterio] " + CameraFragment::class.java.simpleName
        private const val PREF_CAMERA_ANALYSIS_REMAIN_CNT = "PREF_CAMERA_ANALYSIS_REMAIN_CNT"
        private const val PREF_CAMERA_ANALYSIS_TOTAL_CNT = "PREF_CAMERA_ANALYSIS_TOTAL_CNT"
        private const val PREF_DISPLAY_CAMERA_ANALYSIS_REMAIN_CNT = "PREF_DISPLAY_CAMERA_ANALYSIS_REMAIN_CNT"
        private const val FILENAME_FORMAT = "yyyyMMddHHmmssSSS"

        /** Folder of the captured photos, which the gallery pages. */
        fun getOutputDirectory(context: Context): File =
            File(context.filesDir, "camera").apply { mkdirs() }

        /**
         * Sends the JPEG to the analysis server; call it off the main thread. The body goes to the
         * activity on the main thread; a failed upload shows camera_analysis_server_exception.
         */
        internal fun requestCameraAnalysis(activity: FragmentActivity, jpeg: ByteArray) {
            // This blocks until the upload finishes. An IOException becomes a null body, and the
            // user sees the toast.
            val body = try {
                CameraTerritoryAnalysisServerUtil.doPostSync(
                    CameraTerritoryAnalysisServerUtil.getAnalysisServerUrl(),
                    CameraTerritoryAnalysisServerUtil.FILE_EXT, jpeg)
            } catch (e: IOException) {
                CUtils.LOGE(TAG, "doPostSync failed: ${e.message}")
                null
            }
            // The activity must implement NavigationInterface, or this cast throws on success.
            activity.runOnUiThread {
                if (body == null) {
                    Toast.makeText(activity, R.string.camera_analysis_server_exception, Toast.LENGTH_LONG).show()
                } else {
                    (activity as NavigationInterface).moveToMainWithCameraAnalysisResult(body)
                }
            }
        }
    }
}
