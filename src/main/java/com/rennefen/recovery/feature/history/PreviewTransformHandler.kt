/*
 * Maps pinch and drag gestures to zoom and pan values held in three caller-owned states, which the
 * preview reads.
 */
package com.rennefen.recovery.feature.history

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PreviewTransformHandler(
    private val zoomState: MutableState<Float>,
    private val panXState: MutableState<Float>,
    private val panYState: MutableState<Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, gestureZoom, _ ->
            zoomState.value = (zoomState.value * gestureZoom).coerceIn(1f, 3f)
            // Zoom was just clamped to 1..3, e.g. 2.5 × 1.5 = 3.75 becomes 3; at exactly 1, pan
            // resets so the unzoomed image sits centered.
            if (zoomState.value == 1f) {
                panXState.value = 0f
                panYState.value = 0f
            } else {
                // Each pan axis stays within plus or minus the pointer area's size in pixels.
                panXState.value = (panXState.value + pan.x).coerceIn(
                    -size.width.toFloat(),
                    size.width.toFloat(),
                )
                panYState.value = (panYState.value + pan.y).coerceIn(
                    -size.height.toFloat(),
                    size.height.toFloat(),
                )
            }
        }
    }
}
