package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.ScanInterruption

internal suspend fun detachWorker(
    connection: ScanCoordinator.WorkerConnection,
    coordinator: ScanCoordinator,
) {
    // Disconnects from old runs are ignored, and one after a requested stop counts as reclaimed.
    if (connection.run == coordinator.token && coordinator.active != null) {
        if (coordinator.stopMode == null) {
            coordinator.workerFailed(ScanInterruption.WorkerDied)
        } else {
            coordinator.reclaimed()
        }
    }
}
