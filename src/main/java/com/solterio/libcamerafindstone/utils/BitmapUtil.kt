/*
 * Helpers that crop, scale, rotate and compress Bitmaps, turn a captured ImageProxy into a Bitmap,
 * and convert between Bitmaps and Base64 text. Every helper returns a new Bitmap, byte array or
 * string and keeps no state between calls. The extension functions live in the companion object,
 * so callers must import them from there.
 */
package com.solterio.libcamerafindstone.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.util.Base64
import androidx.camera.core.ImageProxy
import com.dalvetra.commonlibrary.utils.CUtils
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class BitmapUtil {
    companion object {
        /**
         * Crops the largest square: a 4000×3000 bitmap gives x = 2000 − 1500 = 500, y = TOP_MARGIN
         * and a side of 3000. Portrait images are centred vertically instead.
         */
        fun Bitmap.toSquare(): Bitmap {
            return if (width >= height) {
                Bitmap.createBitmap(
                    this,
                    width / 2 - height / 2,
                    TOP_MARGIN,
                    height,
                    height,
                )
            } else {
                Bitmap.createBitmap(
                    this,
                    0,
                    height / 2 - width / 2,
                    width,
                    width,
                    )
            }
        }

        /**
         * Must stay 0: the landscape crop already spans the full height, so any offset would run
         * past the bottom edge and createBitmap throws IllegalArgumentException.
         */
        const val TOP_MARGIN = 0

        fun getScaledDownBitmap(
            srcBmp: Bitmap,
            desiredWidth: Int,
            desiredHeight: Int
        ): Bitmap {

            val matrix = Matrix()

            // ScaleToFit.CENTER keeps the aspect ratio, so the output fits inside the requested
            // box without padding: 4000×3000 into 800×800 scales by 0.2 to 800×600.
            matrix.setRectToRect(RectF(
                0f,
                0f,
                srcBmp.width.toFloat(),
                srcBmp.height.toFloat()
            ),
                RectF(
                    0f,
                    0f,
                    desiredWidth.toFloat(),
                    desiredHeight.toFloat()
                ),
                Matrix.ScaleToFit.CENTER)

            return Bitmap.createBitmap(srcBmp,
                0,
                0,
                srcBmp.width,
                srcBmp.height,
                matrix,
                true)
        }

        fun Bitmap.customRotate(degrees: Float) =
            Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(degrees) }, true)!!

        fun bitmap2PNG(bitmap: Bitmap): ByteArray {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 10, stream)
            return stream.toByteArray()
        }

        fun bitmap2JPG(bitmap: Bitmap): ByteArray {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            return stream.toByteArray()
        }

        internal fun imageProxyToBitmap(image: ImageProxy): Bitmap {
            // Reads only plane 0 and decodes it as a compressed image, which suits JPEG captures,
            // where that plane holds the whole file.
            val planeProxy = image.planes[0]
            val buffer: ByteBuffer = planeProxy.buffer
            // get advances the buffer position, so a second call on the same proxy would find
            // nothing left to copy.
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }

        fun encodeToBase64(image: Bitmap): String {
            val baos = ByteArrayOutputStream()
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val imageBytes: ByteArray = baos.toByteArray()
            val encodedImage =
                Base64.encodeToString(imageBytes, Base64.NO_WRAP)
            CUtils.LOGE("LOOK", encodedImage)
            return encodedImage
        }

        fun decodeBase64(input: String?): Bitmap {
            // Flag 0 is Base64.DEFAULT, which also accepts line-wrapped input.
            val decodedBytes = Base64.decode(input, 0)
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }

    }
}
