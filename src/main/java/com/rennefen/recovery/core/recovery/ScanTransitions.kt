/*
 * Computes the state a task moves to when an action is requested, and the state a stored task
 * falls back to after its process is lost.
 */
package com.rennefen.recovery.core.recovery

object ScanTransitions {
    /**
     * Returns null when the action is not allowed in that state; returning the same state means
     * the request is already in effect, e.g. Pause on Paused stays Paused.
     */
    fun requested(state: ScanTaskState, action: ScanAction): ScanTaskState? = when (action) {
        ScanAction.Start -> when (state) {
            ScanTaskState.Queued -> ScanTaskState.CheckingAccess
            ScanTaskState.CheckingAccess, ScanTaskState.Running -> state
            else -> null
        }

        ScanAction.Pause -> when (state) {
            ScanTaskState.CheckingAccess, ScanTaskState.Running ->
                ScanTaskState.PauseRequested

            ScanTaskState.Paused, ScanTaskState.PauseRequested -> state
            else -> null
        }

        ScanAction.Resume -> when (state) {
            ScanTaskState.CheckingAccess, ScanTaskState.Running -> state
            ScanTaskState.Paused, ScanTaskState.Interrupted,
            ScanTaskState.WaitingPermission, ScanTaskState.Partial,
            ScanTaskState.Failed,
            -> ScanTaskState.CheckingAccess

            else -> null
        }

        // Cancel is never refused: any state other than Completed, Cancelled or CancelRequested,
        // including Failed or Partial, becomes CancelRequested.
        ScanAction.Cancel -> when (state) {
            ScanTaskState.Completed, ScanTaskState.Cancelled,
            ScanTaskState.CancelRequested,
            -> state

            else -> ScanTaskState.CancelRequested
        }
    }

    /**
     * Work that was active becomes Interrupted, which Resume accepts; a pending cancel is settled
     * as Cancelled.
     */
    fun afterProcessLoss(state: ScanTaskState): ScanTaskState = when (state) {
        ScanTaskState.CheckingAccess, ScanTaskState.Running,
        ScanTaskState.PauseRequested,
        -> ScanTaskState.Interrupted

        ScanTaskState.CancelRequested -> ScanTaskState.Cancelled
        else -> state
    }
}
