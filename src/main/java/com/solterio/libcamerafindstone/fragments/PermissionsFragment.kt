/*
 * Asks for the camera permission when the fragment is created, and on API 28 and below also for
 * external storage read and write. It then either navigates to the camera destination or, if any
 * required permission is refused, shows a toast and hands control back to the host activity
 * through NavigationInterface. The required list is a top-level mutable array shared with the
 * static hasPermissions check, so on older devices that check includes the storage permissions
 * only after some instance's onCreate has run. The host activity must implement
 * NavigationInterface.
 */
package com.solterio.libcamerafindstone.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.solterio.libcamerafindstone.NavigationInterface
import com.solterio.libcamerafindstone.R

/**
 * Top-level var, so the storage entries added in onCreate last for the whole process and are also
 * read by hasPermissions.
 */
private var PERMISSIONS_REQUIRED : Array<String> =
    arrayOf(Manifest.permission.CAMERA)

class PermissionsFragment : Fragment() {
    private lateinit var navigationInterface: NavigationInterface

    // The launcher is registered as the fragment is constructed, before it is created, which
    // registerForActivityResult requires.
    private val activityResultLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions())
        { permissions ->
                var permissionGranted = true
            permissions.entries.forEach {
                // Only keys in the required list can mark failure; for example, on API 28 the
                // result {CAMERA=true, WRITE_EXTERNAL_STORAGE=false} counts as denied.
                if (it.key in PERMISSIONS_REQUIRED && it.value == false)
                    permissionGranted = false
            }
            if (!permissionGranted) {
                Toast.makeText(context,
                    R.string.camera_permission_request_denied, Toast.LENGTH_LONG).show()
                // Returns to the host without ever reaching the camera destination.
                navigationInterface.returnToMainWithoutPermission()
            } else {
                navigateToCamera()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.activity?.let {
            instantiateNavigationInterface(it)
        }

        // The "not in" check stops the storage pair being appended again when the fragment is
        // recreated, because the array outlives each instance; Build.VERSION_CODES.P is API 28.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && Manifest.permission.WRITE_EXTERNAL_STORAGE !in PERMISSIONS_REQUIRED) {
            PERMISSIONS_REQUIRED = PERMISSIONS_REQUIRED.toMutableList().apply {
                add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }.toTypedArray()
        }

        if (!hasPermissions(requireContext())) {
            activityResultLauncher.launch(PERMISSIONS_REQUIRED)
        } else {
            navigateToCamera()
        }
    }

    private fun navigateToCamera() {
        // navigate is reached from onCreate or the permission callback, so launchWhenStarted holds
        // it until the fragment is at least STARTED.
        lifecycleScope.launchWhenStarted {
            Navigation.findNavController(requireActivity(), R.id.fragment_container).navigate(
                PermissionsFragmentDirections.actionPermissionsToCamera()
            )
        }
    }

    private fun instantiateNavigationInterface(context: FragmentActivity) {
        // Throws ClassCastException if the host activity does not implement NavigationInterface.
        navigationInterface = context as NavigationInterface
    }

    companion object {
        /**
         * True only when every entry in the shared array is granted, so the answer depends on
         * whether onCreate has already added the storage permissions.
         */
        fun hasPermissions(context: Context) = PERMISSIONS_REQUIRED.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
