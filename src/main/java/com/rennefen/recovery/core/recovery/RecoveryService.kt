/*
 * Reports capability per media type, starts recovery, and cancels a task by id.
 */
package com.rennefen.recovery.core.recovery

interface RecoveryService {
    fun capability(mediaType: MediaType): RecoveryCapability
    suspend fun start(mediaType: MediaType): RecoveryStartResult
    suspend fun cancel(taskId: String)
}
