package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.ScanInterruption

/**
 * Reports the worker as died, the same as workDied.
 */
internal suspend fun ScanCoordinator.workDiedRetry() {
    workerFailed(ScanInterruption.WorkerDied)
}
