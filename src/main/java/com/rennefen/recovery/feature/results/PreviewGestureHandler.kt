package com.rennefen.recovery.feature.results

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.rennefen.recovery.core.recovery.LibraryItem

import kotlin.math.abs

/**
 * Pinch zooms within 1..6, drags pan while zoomed, and a swipe at normal zoom changes
 * previewIndex.
 */
private class PreviewGestureHandler(
    private val snapshot: List<LibraryItem>,
    private val zoom: MutableState<Float>,
    private val panX: MutableState<Float>,
    private val panY: MutableState<Float>,
    private val previewIndex: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false)
            var horizontalDragTotal = Offset.Zero
            var pinched = false
            do {
                val event = awaitPointerEvent()
                val pan = event.calculatePan()
                val zoomChange = event.calculateZoom()
                val pointerCount = event.changes.count { it.pressed }
                when {
                    pointerCount > 1 -> {
                        // The clamp keeps zoom at least 1, so at 1 the pan bounds below shrink to
                        // zero.
                        zoom.value = (zoom.value * zoomChange).coerceIn(1f, 6f)
                        panX.value += pan.x
                        panY.value += pan.y
                        pinched = true
                    }
                    zoom.value > 1f -> {
                        panX.value += pan.x
                        panY.value += pan.y
                    }
                    // Only single-finger drags at normal zoom, before any pinch, add to the swipe
                    // distance.
                    !pinched -> horizontalDragTotal += pan
                }
                // Consuming only once zoomed, pinched or past touch slop leaves short taps and
                // small drags to other handlers.
                if (zoom.value > 1f || pinched || abs(horizontalDragTotal.x) > viewConfiguration.touchSlop) {
                    event.changes.forEach { it.consume() }
                }
                // Keep the zoomed image from being panned past its edges.
                panX.value = panX.value.coerceIn(
                    -size.width * (zoom.value - 1f) / 2f,
                    size.width * (zoom.value - 1f) / 2f,
                )
                // Bounds are half the overflow: width 1000 at zoom 3 allows panX in -1000..1000.
                panY.value = panY.value.coerceIn(
                    -size.height * (zoom.value - 1f) / 2f,
                    size.height * (zoom.value - 1f) / 2f,
                )
            } while (event.changes.any { it.pressed })

            // A long, mostly horizontal swipe at normal zoom moves to the neighbouring item.
            val swipeThreshold = 100.dp.toPx()
            // The 1.5 ratio keeps diagonal drags from switching items: 200px right with 150px down
            // fails.
            if (!pinched && zoom.value == 1f && abs(horizontalDragTotal.x) > swipeThreshold && abs(horizontalDragTotal.x) > abs(horizontalDragTotal.y) * 1.5f) {
                // A leftward swipe moves forward; the index only moves within 0..lastIndex.
                if (horizontalDragTotal.x < 0f && previewIndex.value < snapshot.lastIndex) {
                    previewIndex.value++
                } else if (horizontalDragTotal.x > 0f && previewIndex.value > 0) {
                    previewIndex.value--
                }
            }
            // Once back at normal zoom, the next zoom starts centred.
            if (zoom.value == 1f) {
                panX.value = 0f
                panY.value = 0f
            }
        }
    }
}
