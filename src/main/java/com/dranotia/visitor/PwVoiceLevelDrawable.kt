/*
 * Draws a row of nine rounded vertical bars whose heights follow the recent history of the volume
 * property, newest on the right; each volume write shifts the row left and repaints.
 */
package com.dranotia.visitor

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class PwVoiceLevelDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeCap = Paint.Cap.ROUND
    }
    private var samples = List(9) { 0f }
    var volume = 0f
        set(value) {
            val target = if (value.isFinite()) value.coerceIn(0f, 1f) else 0f
            val last = samples.last()
            // Smooth towards the target: rise quickly, fall slowly.
            val next = last + (target - last) * if (target > last) 0.6f else 0.28f
            // The field keeps the raw clamped target, not the smoothed bar value.
            field = target
            samples = samples.drop(1) + next
            invalidateSelf()
        }

    fun reset() {
        volume = 0f
        // Setting volume pushes one smoothed sample, so the list is replaced afterwards to flatten
        // every bar.
        samples = List(9) { 0f }
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val cy = bounds.exactCenterY()
        val spacing = bounds.width() / samples.size.toFloat()
        paint.strokeWidth = spacing * 0.42f
        samples.forEachIndexed { index, level ->
            val height = bounds.height() * (0.11f + level * 0.89f)
            val x = bounds.left + spacing * (index + 0.5f)
            canvas.drawLine(x, cy - height / 2f, x, cy + height / 2f, paint)
        }
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Android deprecated this API but the platform still requires implementation.")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
