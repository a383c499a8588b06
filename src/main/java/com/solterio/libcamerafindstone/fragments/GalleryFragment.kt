package com.solterio.libcamerafindstone.fragments

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dalvetra.commonlibrary.utils.CUtils
import com.solterio.libcamerafindstone.R
import com.solterio.libcamerafindstone.databinding.FragmentGalleryBinding
import com.solterio.libcamerafindstone.utils.CameraTerritoryAnalysisServerUtil
import com.solterio.libcamerafindstone.utils.MediaStoreFile
import java.io.IOException

/**
 * 촬영한 사진 보기: 뒤로, 삭제, 공유, 보이는 사진 형세 분석
 */
class GalleryFragment : Fragment() {
    private var _fragmentGalleryBinding: FragmentGalleryBinding? = null
    private val fragmentGalleryBinding get() = _fragmentGalleryBinding!!

    private val mediaList = mutableListOf<MediaStoreFile>()

    /**
     * getItemId and containsItem are overridden so that, after a delete, notifyDataSetChanged
     * drops the removed page's fragment instead of reusing fragments by position.
     */
    private inner class MediaPagerAdapter : FragmentStateAdapter(this) {
        override fun getItemCount(): Int = mediaList.size
        override fun createFragment(position: Int): Fragment = PhotoFragment.create(mediaList[position])
        // The id is the path's hashCode. Two paths with the same hash would share an id.
        override fun getItemId(position: Int): Long = mediaList[position].id
        override fun containsItem(itemId: Long): Boolean = mediaList.any { it.id == itemId }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _fragmentGalleryBinding = FragmentGalleryBinding.inflate(inflater, container, false)
        return fragmentGalleryBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 최근 사진부터
        val files = CameraFragment.getOutputDirectory(requireContext())
            .listFiles { file -> file.extension == CameraTerritoryAnalysisServerUtil.FILE_EXT }
            ?.sortedByDescending { it.name } ?: emptyList()
        // listFiles returns null if the folder cannot be read, and that gives an empty list. The
        // timestamp names sort newest first.
        mediaList.clear()
        files.forEach { mediaList.add(MediaStoreFile(Uri.fromFile(it), it, it.absolutePath.hashCode().toLong())) }

        // A new adapter is made for each view, built from the list just read.
        fragmentGalleryBinding.photoViewPager.adapter = MediaPagerAdapter()

        fragmentGalleryBinding.backButton.setOnClickListener {
            Navigation.findNavController(requireActivity(), R.id.fragment_container).navigateUp()
        }

        fragmentGalleryBinding.shareButton.setOnClickListener {
            // This is null when there are no photos, and the button then does nothing.
            val mediaStoreFile = currentMedia() ?: return@setOnClickListener
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, mediaStoreFile.uri)
                // The receiving app gets read access only to this one URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.share_hint)))
        }

        fragmentGalleryBinding.deleteButton.setOnClickListener {
            val mediaStoreFile = currentMedia() ?: return@setOnClickListener
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_dialog)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    mediaStoreFile.file.delete()
                    // The page is removed even if delete returns false.
                    mediaList.remove(mediaStoreFile)
                    fragmentGalleryBinding.photoViewPager.adapter?.notifyDataSetChanged()
                    // 사진이 없으면 카메라로 돌아간다
                    if (mediaList.isEmpty()) {
                        // The last deletion leaves nothing to page, so the view goes back.
                        Navigation.findNavController(requireActivity(), R.id.fragment_container).navigateUp()
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        fragmentGalleryBinding.analyticsButton.setOnClickListener {
            val mediaStoreFile = currentMedia() ?: return@setOnClickListener
            // The activity is taken before the dialog because the worker thread needs it after the
            // click.
            val activity = requireActivity()
            AlertDialog.Builder(activity)
                .setTitle(R.string.anlaytics_title)
                .setMessage(R.string.anlaytics_dialog)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    Thread {
                        try {
                            CameraFragment.requestCameraAnalysis(activity, mediaStoreFile.file.readBytes())
                        } catch (e: IOException) {
                            CUtils.LOGE(TAG, "photo read failed: ${e.message}")
                        }
                    }.start()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    override fun onDestroyView() {
        _fragmentGalleryBinding = null
        super.onDestroyView()
    }

    /**
     * getOrNull gives null for an empty list or an index past the end.
     */
    private fun currentMedia(): MediaStoreFile? =
        mediaList.getOrNull(fragmentGalleryBinding.photoViewPager.currentItem)

    companion object {
        private val TAG = "[WebSolterio] " + GalleryFragment::class.java.simpleName
    }
}
