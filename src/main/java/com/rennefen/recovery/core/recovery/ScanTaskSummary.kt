package com.rennefen.recovery.core.recovery

/**
 * When omitted, durableState is true and mode is ScanMode.Metadata.
 */
data class ScanTaskSummary(
    val id: ScanTaskId,
    val state: ScanTaskState,
    val stats: ScanStats,
    val checkpoint: ScanCheckpoint,
    val interruption: ScanInterruption?,
    val notificationPermissionDenied: Boolean,
    val createdEpochMillis: Long,
    val updatedEpochMillis: Long,
    val durableState: Boolean = true,
    val mode: ScanMode = ScanMode.Metadata,
)
