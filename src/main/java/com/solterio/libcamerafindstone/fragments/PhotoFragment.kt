/*
 * Shows one saved photo: create puts the file's absolute path into the arguments bundle,
 * onCreateView supplies a bare ImageView, and onViewCreated has Glide load that path into it.
 */
package com.solterio.libcamerafindstone.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.solterio.libcamerafindstone.R
import com.solterio.libcamerafindstone.utils.MediaStoreFile
import java.io.File

class PhotoFragment : Fragment() {
    companion object {
        private const val FILE_NAME_KEY = "file_name"

        fun create(mediaStoreFile: MediaStoreFile) =
            PhotoFragment().apply {
                val file = mediaStoreFile.file
                // Only the path string is stored, so the arguments survive recreation and Glide
                // reopens the file each time the view is built.
                arguments = bundleOf(FILE_NAME_KEY to file.absolutePath)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ImageView =
        ImageView(context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments, for example when the fragment is not built through create, the view
        // stays blank.
        val args = arguments ?: return
        Glide.with(view)
            .load(args.getString(FILE_NAME_KEY)?.let { File(it) } ?: R.drawable.ic_photo)
            .into(view as ImageView)
    }
}
