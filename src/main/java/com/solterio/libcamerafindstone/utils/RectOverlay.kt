/*
 * Draws a dark full-screen mask over the preview with a rounded square hole, centred vertically,
 * through which the preview shows. The mask is rendered once into an offscreen bitmap on the first
 * draw and then copied onto the canvas each frame.
 */
package com.solterio.libcamerafindstone.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 * 프리뷰 사각형 오버레이
 */
internal class RectOverlay(context: Context, attributeSet: AttributeSet?): View(context, attributeSet) {
    companion object {
        /**
         * ROUND also sets the dash length and TOP_MARGIN the gap, giving 25-pixel dashes with
         * 15-pixel gaps.
         */
        const val ROUND = 25f
        const val TOP_MARGIN = 15f
        const val DASH_PADDING = 70f
        const val INNER_PADDING = 30f
    }

    /**
     * Built lazily on the first draw and reused afterwards.
     */
    private var bitmap: Bitmap? = null
    private val dashPaint: Paint
    private val outerPaint: Paint
    private val outerDimPaint: Paint
    private val innerPaint: Paint

    init {
        dashPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, android.R.color.holo_red_dark)
            strokeWidth = 7f
            pathEffect = DashPathEffect(floatArrayOf(ROUND, TOP_MARGIN), 0f)
        }

        outerPaint = Paint().apply {
            color = ContextCompat.getColor(context, android.R.color.black)
        }
        outerDimPaint = Paint().apply {
            maskFilter = BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL)
            color = ContextCompat.getColor(context, android.R.color.black)
            alpha = 180
        }
        innerPaint = Paint().apply {
            // With SRC_OUT, a transparent source leaves zero alpha wherever it is drawn, so this
            // paint cuts a hole instead of painting.
            color = ContextCompat.getColor(context, android.R.color.transparent)
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The mask is drawn after the children, so it covers them.
        super.dispatchDraw(canvas)
        if(bitmap == null) {
            // Sized from the root view, not from this view, and not rebuilt if that size later
            // changes.
            createWindowFrame(rootView.width, rootView.height)
        }
        canvas.drawBitmap(bitmap!!, 0f, 0f, null)
    }

    private fun createWindowFrame(width: Int, height: Int) {
        //사각 라운드 생성
        bitmap = Bitmap.createBitmap(
            width, height, Bitmap.Config.ARGB_8888
        )

        val osCanvas = Canvas(bitmap!!)
        osCanvas.drawRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), outerPaint)

        // 세로 중앙에 놓인 정사각형 영역을 투명하게 뚫는다
        val left = INNER_PADDING
        // For a 1080×1920 root, top = 960 − 540 + 30 = 450, so the hole runs from (30, 450) to
        // (1050, 1470), centred at y = 960.
        val top = height.toFloat() / 2 - width.toFloat() / 2 + INNER_PADDING
        val right = width - INNER_PADDING
        // The height equals the width, so the hole is square: 1020 pixels in the example.
        val bottom = top + right - left
        val innerRoundRect = RectF(left, top, right, bottom)
        osCanvas.drawRoundRect(innerRoundRect, ROUND, ROUND, innerPaint)
    }

}
