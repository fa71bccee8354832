/*
 * A start attempt gives a task id, or a reason it did not start.
 */
package com.rennefen.recovery.core.recovery

sealed interface RecoveryStartResult {
    data class Started(val taskId: String) : RecoveryStartResult
    data class NotStarted(val reason: String) : RecoveryStartResult
}
