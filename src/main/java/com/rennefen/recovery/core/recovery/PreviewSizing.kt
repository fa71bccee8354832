/*
 * Picks the sizes used for previews. One function keeps the last valid display size when a frame
 * lacks one, and the other computes a decode target whose long edge is clamped to 64–1536 pixels.
 */
package com.rennefen.recovery.core.recovery

import kotlin.math.max
import kotlin.math.min

fun PreviewFrame.retainedDisplaySize(previous: PreviewDisplaySize?): PreviewDisplaySize? {
    val width = displayWidth
    val height = displayHeight
    // A zero or negative dimension counts as missing, so the previous size is kept.
    return if (width != null && height != null && width > 0 && height > 0) {
        PreviewDisplaySize(width, height)
    } else previous
}

fun previewDecodeSize(
    pixels: Int,
    crop: Boolean,
    viewWidth: Int,
    viewHeight: Int,
): PreviewDisplaySize? {
    val longEdge = pixels.coerceIn(64, 1536)
    if (!crop) return PreviewDisplaySize(longEdge, longEdge)
    if (viewWidth <= 0 || viewHeight <= 0) return null
    // The view is scaled down, never up. For example, 2000 pixels on a 1080x1920 view clamps to
    // 1536, giving scale 0.8 and a size of 864x1536.
    val scale = min(1.0, longEdge.toDouble() / max(viewWidth, viewHeight).toDouble())
    return PreviewDisplaySize(
        (viewWidth * scale).toInt().coerceAtLeast(1),
        (viewHeight * scale).toInt().coerceAtLeast(1),
    )
}
