/*
 * Tracks one back gesture's stack, progress and phase, starting at zero while dragging.
 */
package com.rennefen.recovery.app

data class BackGestureSession(
    val id: Long,
    val stack: List<AppRoute>,
    val progress: Float = 0f,
    val phase: BackGesturePhase = BackGesturePhase.Dragging
)
