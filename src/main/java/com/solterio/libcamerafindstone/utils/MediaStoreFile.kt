package com.solterio.libcamerafindstone.utils

import android.net.Uri
import java.io.File

/**
 * 미디어 스토어 파일
 * @param uri 미디어스토어 파일 uri object
 * @param file 파일 객체
 * @param id 미디어스토어 ID
 */
data class MediaStoreFile(val uri: Uri, val file: File, val id: Long)
