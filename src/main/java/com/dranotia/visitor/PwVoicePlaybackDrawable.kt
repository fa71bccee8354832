/*
 * Draws a filled dot with up to two concentric arcs in a 24 by 24 unit box that is scaled to the
 * bounds and mirrored when outgoing is set. Writing frame repaints it, and draw clamps frame to
 * 0..2 arcs, so the default of 2 shows both arcs.
 */
package com.dranotia.visitor

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class PwVoicePlaybackDrawable(
    color: Int,
    private val outgoing: Boolean = false
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
    }
    var frame = 2
        set(value) {
            field = value
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        if (outgoing) {
            // Translating by 24 and then flipping x maps each x to 24 - x, so the arcs open to the
            // left instead of the right.
            canvas.translate(24f, 0f)
            canvas.scale(-1f, 1f)
        }
        // The style changes for each shape because one paint draws both the dot and the arcs.
        paint.style = Paint.Style.FILL
        canvas.drawCircle(3.5f, 12f, 1.7f, paint)
        paint.style = Paint.Style.STROKE
        for (index in 0 until frame.coerceIn(0, 2)) {
            // The radii are 7 and 11.5 units around (1.8, 12), and each arc sweeps 84 degrees
            // centred on the +x axis.
            val radius = 7f + index * 4.5f
            canvas.drawArc(
                RectF(1.8f - radius, 12f - radius, 1.8f + radius, 12f + radius),
                -42f,
                84f,
                false,
                paint
            )
        }
        // Restoring undoes the translate, scale and flip, so the caller's canvas is left as it
        // was.
        canvas.restoreToCount(save)
    }
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Android deprecated this API but the platform still requires implementation.")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
