/*
 * Serializable record of a scan task's state at one generation.
 */
package com.rennefen.recovery.core.recovery

import kotlinx.serialization.Serializable

@Serializable
internal data class ViewedScanResult(
    val taskId: String,
    val generation: Long,
    val state: ScanTaskState
)
