/*
 * Lists every lifecycle state a scan task can be in, from Queued through its outcomes.
 */
package com.rennefen.recovery.core.recovery

enum class ScanTaskState {
    Queued,
    CheckingAccess,
    Running,
    PauseRequested,
    Paused,
    CancelRequested,
    Cancelled,
    Interrupted,
    WaitingPermission,
    Completed,
    Partial,
    Failed,
}
