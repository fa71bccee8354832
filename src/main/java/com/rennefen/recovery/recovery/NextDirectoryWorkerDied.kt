package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.ScanInterruption

/**
 * Reports the worker as died, the same as workDiedRetry.
 */
internal suspend fun ScanCoordinator.workDied() {
    workerFailed(ScanInterruption.WorkerDied)
}
