package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.ScanInterruption
import com.rennefen.recovery.core.recovery.ScanTaskState

internal suspend fun interruptIfActive(
    instance: String?,
    coordinator: ScanCoordinator,
    reason: ScanInterruption,
) {
    // A null instance matches any owner, and a stop already under way keeps its reason.
    if ((instance == null || instance == coordinator.ownerInstance) &&
        coordinator.active != null &&
        coordinator.stopMode !in setOf("PAUSE", "CANCEL", "INTERRUPT")
    ) {
        coordinator.interruption = reason
        coordinator.db.setState(
            coordinator.active!!,
            ScanTaskState.PauseRequested,
            reason,
        )
        coordinator.stop("INTERRUPT")
        coordinator.publish(true)
    }
}
