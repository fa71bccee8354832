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
    /** Content items being inspected by a worker right now. */
    val activeWorkers: Int = 0,
    /** Directory listings being enumerated by a worker right now. */
    val activeEnumerators: Int = 0,
    /** A content batch is still handed to (and held by) a worker. */
    val hasExclusiveContent: Boolean = false,
    val progress: ScanProgress = ScanProgress(),
)

/** Live progress of a task beyond its counters. */
data class ScanProgress(
    /** Inspection results are still being written for this task. */
    val writingResults: Boolean = false,
)
