package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.ScanAction
import com.rennefen.recovery.core.recovery.ScanActionReceipt
import kotlinx.coroutines.CompletableDeferred

internal suspend fun executeCommand(
    reply: CompletableDeferred<ScanActionReceipt>,
    coordinator: ScanCoordinator,
    task: String,
    action: ScanAction,
) {
    try {
        reply.complete(coordinator.handle(task, action))
    } catch (error: Exception) {
        reply.completeExceptionally(error)
        throw error
    }
}
