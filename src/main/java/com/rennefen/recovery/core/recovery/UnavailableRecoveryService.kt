/*
 * A RecoveryService that never scans: capability and start both report unavailable with the same
 * reason text.
 */
package com.rennefen.recovery.core.recovery

object UnavailableRecoveryService : RecoveryService {
    const val reason = "查找功能准备中，当前不会扫描或保存手机内容。"

    override fun capability(mediaType: MediaType): RecoveryCapability {
        return RecoveryCapability.Unavailable(reason = reason)
    }

    override suspend fun start(mediaType: MediaType): RecoveryStartResult {
        return RecoveryStartResult.NotStarted(reason = reason)
    }

    /**
     * Start never creates a task, so cancel has nothing to stop.
     */
    override suspend fun cancel(taskId: String) = Unit
}
