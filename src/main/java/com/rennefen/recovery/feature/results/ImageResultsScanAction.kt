/*
 * Picks the scan button's action from the task's current state and reports outcomes through the
 * caller's shared MutableState fields.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanAction
import com.rennefen.recovery.core.recovery.ScanSessionController
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.core.recovery.ScanTaskSummary

internal suspend fun imageResultsScanAction(
    current: ScanTaskSummary?,
    onNewScan: (() -> Unit)?,
    library: MediaLibrary,
    task: ScanTaskId,
    running: Boolean,
    session: ScanSessionController,
    taskText: MutableState<String?>,
    errorText: MutableState<String?>,
    loadErrorText: MutableState<String?>,
) {
    when (current?.state) {
        ScanTaskState.Completed, ScanTaskState.Cancelled -> {
            // A finished or cancelled task starts a new scan through the callback if one is given,
            // otherwise clears the task text; both cases clear the error messages.
            if (onNewScan != null) onNewScan() else taskText.value = null
            errorText.value = null
            loadErrorText.value = null
        }
        ScanTaskState.WaitingPermission -> {
            // 未获得授权时不继续扫描
            if (!library.reauthorize(task)) return
            // Once reauthorization succeeds, a rejected Resume command shows a retry message.
            if (!library.scans.command(task, ScanAction.Resume).accepted) {
                errorText.value = "暂时无法继续扫描，请重试"
            }
        }
        else -> if (running || current?.state == ScanTaskState.Queued) {
            val action = if (running) ScanAction.Pause else ScanAction.Start
            if (!library.scans.command(task, action).accepted) {
                errorText.value = "暂时无法更改扫描状态，请稍后重试"
            }
        } else session.resume(task)
    }
}
