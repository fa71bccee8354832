package com.rennefen.recovery.core.recovery

/**
 * Pause and cancel requests still count as scanning until the task settles into a final or paused
 * state.
 */
fun ScanTaskState.isScanning(): Boolean =
    this in listOf(
        ScanTaskState.Running,
        ScanTaskState.CheckingAccess,
        ScanTaskState.PauseRequested,
        ScanTaskState.CancelRequested
    )

val ScanTaskState.canContinue: Boolean
    get() = this in listOf(ScanTaskState.Paused, ScanTaskState.Interrupted)

internal val ScanTaskState.hasFinishedResults: Boolean
    get() = this in listOf(
        ScanTaskState.Completed,
        ScanTaskState.Cancelled,
        ScanTaskState.Partial,
        ScanTaskState.Failed
    )

/**
 * Every mode other than Videos, including any added later, maps to Photo.
 */
val ScanTaskSummary.mediaType: MediaType
    get() = if (mode == ScanMode.Videos) MediaType.Video else MediaType.Photo

/**
 * Includes the checkpoint generation, so the same task at a later generation gives a different
 * receipt.
 */
private fun ScanTaskSummary.resultReceipt(): ViewedScanResult =
    ViewedScanResult(
        taskId = id.value,
        generation = checkpoint.generation,
        state = state
    )
