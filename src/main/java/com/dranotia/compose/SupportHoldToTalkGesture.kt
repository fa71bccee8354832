/*
 * Handles one press-and-hold gesture. It claims the first pointer, then follows that pointer and
 * reports whether it has moved into the cancel zone. Once tracking begins, finish always runs
 * exactly once.
 */
package com.dranotia.compose

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

internal suspend fun AwaitPointerEventScope.supportHoldToTalkGesture(
    available: State<Boolean>,
    cancelChanged: State<(Boolean) -> Unit>,
    start: State<() -> Unit>,
    finish: State<(Boolean) -> Unit>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    // When the gesture is unavailable, the press stays unconsumed and no callback runs.
    if (!available.value) return
    down.consume()

    var cancelled = false
    var released = false
    try {
        cancelChanged.value(false)
        start.value()

        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Dragging up past the threshold or sideways out of bounds cancels.
            cancelled = change.position.y - down.position.y < -64.dp.toPx() ||
                change.position.x < -32.dp.toPx() ||
                change.position.x > size.width + 32.dp.toPx()
            cancelChanged.value(cancelled)
            // Consumption by another handler ends tracking without a release.
            if (change.isConsumed) break
            change.consume()
            if (!change.pressed) {
                released = true
                break
            }
            if (event.changes.none { it.pressed }) break
        }
    } finally {
        // Passes true when cancelled or ended without a lift, such as a lost pointer or a
        // cancelled coroutine.
        finish.value(cancelled || !released)
    }
}
