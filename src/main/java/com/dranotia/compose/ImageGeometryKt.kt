/*
 * Geometry helpers for an image: clamping a pan offset inside a viewport, and sizing a bounded
 * frame from the image's pixel size.
 */
package com.dranotia.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max

/**
 * Each axis's limit is half the overhang of the fitted and scaled image. A 1000x500 image in a
 * 500x500 viewport fits at 0.5; at scale 2 it is 1000 wide, so x is clamped to ±250 and y to 0.
 */
internal fun boundedImageOffset(offset: Offset, scale: Float, viewport: IntSize, image: IntSize): Offset {
    if (viewport.width <= 0 || viewport.height <= 0 || image.width <= 0 || image.height <= 0) return Offset.Zero
    val fitScale = minOf(viewport.width.toFloat() / image.width, viewport.height.toFloat() / image.height)
    val maxX = max(0f, (image.width * fitScale * scale - viewport.width) / 2f)
    val maxY = max(0f, (image.height * fitScale * scale - viewport.height) / 2f)
    return Offset(
        if (maxX == 0f || !offset.x.isFinite()) 0f else offset.x.coerceIn(-maxX, maxX),
        if (maxY == 0f || !offset.y.isFinite()) 0f else offset.y.coerceIn(-maxY, maxY),
    )
}

fun supportImageFrame(
    width: Int,
    height: Int,
    maxWidth: Float = 216f,
    maxHeight: Float = 260f,
): Pair<Float, Float> {
    // Aspect is clamped to 0.6..1.8, and an unknown size counts as square. For 100x100 the width
    // is min(216, 260) = 216 and the height is 216.
    val ratio = if (width > 0 && height > 0) (width.toFloat() / height).coerceIn(0.6f, 1.8f) else 1f
    val frameWidth = minOf(maxWidth, maxHeight * ratio)
    return frameWidth to (frameWidth / ratio)
}
