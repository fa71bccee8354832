/*
 * Runs one interactive back gesture at a time against the controller's back stack. begin snapshots
 * the stack into a session, update moves its progress while dragging, and release or cancel
 * chooses Completing or Cancelling. animationFinished ends the session and asks the controller to
 * pop only for Completing. The session is published through state for the visual motion, and
 * stackChanged or reset drops it if navigation moves on underneath.
 */
package com.rennefen.recovery.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Keeps the gesture transaction and visual motion state. */
internal class InteractiveBackNavigation(private val controller: AppController) {
    private val current = MutableStateFlow<BackGestureSession?>(null)
    /**
     * Pre-incremented, so session ids start at 1 and animationFinished ignores callbacks from an
     * older session.
     */
    private var nextId = 0L
    val state: StateFlow<BackGestureSession?> = current.asStateFlow()
    /**
     * Must be set to true before each begin; begin clears it, so one arming allows one gesture.
     */
    var transitionReady = false

    fun begin(expectedRoute: String): Boolean {
        val stack = controller.state.value.backStack
        if (!transitionReady || current.value != null || stack.size <= 1 || stack.last().saveableKey != expectedRoute) return false
        current.value = BackGestureSession(++nextId, stack.toList())
        transitionReady = false
        return true
    }

    fun update(progress: Float) {
        current.value?.takeIf { it.phase == BackGesturePhase.Dragging }
            ?.takeIf { progress.isFinite() }
            ?.let { current.value = it.copy(progress = progress.coerceIn(0f, 1f)) }
    }

    fun release(complete: Boolean) {
        val session = current.value ?: return
        if (session.phase != BackGesturePhase.Dragging) return
        current.value = session.copy(
            phase = if (complete && controller.state.value.backStack == session.stack) BackGesturePhase.Completing
            else BackGesturePhase.Cancelling,
        )
    }

    fun cancel() {
        current.value = current.value?.copy(phase = BackGesturePhase.Cancelling) ?: return
    }

    fun animationFinished(id: Long): Boolean {
        val session = current.value?.takeIf { it.id == id && it.phase != BackGesturePhase.Dragging } ?: return false
        val popped = session.phase == BackGesturePhase.Completing && controller.completeInteractiveBack(session.stack)
        current.value = null
        return popped
    }

    fun stackChanged(stack: List<AppRoute>) {
        if (current.value?.stack?.let { it != stack } == true) reset()
    }

    fun reset() {
        current.value = null
        transitionReady = false
    }
}
