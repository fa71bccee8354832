/*
 * Turns pointer input on one pager page into image zoom, pan and swipe-to-close. Each gesture
 * loops over pointer events until every finger lifts or another handler consumes a change.
 * Pinches, or drags while zoomed, update the shared scale and offset states, with the offset
 * clamped by boundedImageOffset. A mostly vertical one-finger drag at scale 1 calls onClose once
 * the fingers lift.
 */
package com.dranotia.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class ImageViewerGestureHandler(
    private val imageSize: IntSize,
    private val page: Int,
    private val pager: PagerState,
    private val onClose: () -> Unit,
    private val scale: MutableFloatState,
    private val viewport: MutableState<IntSize>,
    private val offset: MutableState<Offset>,
    private val zoomed: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            var totalPan = Offset.Zero
            var panned = false
            while (true) {
                val event = awaitPointerEvent()
                // Stop as soon as another handler has consumed a change or no pointer is still
                // down.
                if (event.changes.any { it.isConsumed } || event.changes.none { it.pressed }) break
                val pan = event.calculatePan()
                val pointers = event.changes.count { it.pressed }
                // Transform branch, taken while already zoomed in or whenever two or more fingers
                // are down.
                if (scale.floatValue > 1f || pointers > 1) {
                    // A non-finite or non-positive zoom factor is treated as no zoom, so the scale
                    // never becomes NaN or zero.
                    val safeZoom = event.calculateZoom().takeIf { it.isFinite() && it > 0f } ?: 1f
                    val next = (scale.floatValue * safeZoom).coerceIn(1f, 5f)
                    val previous = scale.floatValue
                    // This is the ratio actually applied after clamping: at scale 4, a 1.5 pinch
                    // clamps to 5, so gestureZoom is 1.25.
                    val gestureZoom = next / previous
                    val centerPoint = Offset(viewport.value.width / 2f, viewport.value.height / 2f)
                    val transformCentroid = event.calculateCentroid(useCurrent = false).takeIf { it.isFinite }
                    val target = transformCentroid ?: centerPoint
                    val zoomOrigin = target - centerPoint
                    // Keeps the point under the centroid fixed: with offset zero, a centroid 100px
                    // right of center and gestureZoom 2, x becomes -100, and then the pan is
                    // added.
                    var next_offset = offset.value * gestureZoom + zoomOrigin * (1f - gestureZoom) + pan
                    offset.value = boundedImageOffset(next_offset, next, viewport.value, imageSize)
                    scale.floatValue = next
                    // Only the visible page publishes its zoom state.
                    if (page == pager.currentPage) zoomed.value = scale.floatValue > 1f
                    if (pan != Offset.Zero || gestureZoom != 1f) event.changes.forEach { it.consume() }
                } else {
                    // Single-finger drag at normal scale: track a mostly vertical swipe.
                    totalPan += pan
                    if (abs(totalPan.y) > viewConfiguration.touchSlop && abs(totalPan.y) > abs(totalPan.x) * 1.5f) panned = true
                    if (panned) event.changes.forEach { it.consume() }
                }
                if (event.changes.none { it.pressed }) break
            }
            // A long enough vertical swipe dismisses the viewer.
            if (panned && abs(totalPan.y) > 96.dp.toPx()) onClose()
        }
    }
}
