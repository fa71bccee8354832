/*
 * Phases of a back gesture: dragging, then settling toward completion or cancellation.
 */
package com.rennefen.recovery.app

enum class BackGesturePhase { Dragging, Completing, Cancelling }
