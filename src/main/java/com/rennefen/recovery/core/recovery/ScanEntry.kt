/*
 * Describes one item found by a scan: its source and resource, file metadata, inspection state, an
 * optional interruption reason and optional image or video results.
 */
package com.rennefen.recovery.core.recovery

data class ScanEntry(
    val id: String,
    val sequence: Long,
    val sourceId: ScanSourceId,
    val resourceId: String,
    val displayName: String,
    val isDirectory: Boolean,
    val sizeBytes: Long?,
    val modifiedEpochMillis: Long?,
    val observedEpochMillis: Long,
    val inspection: ContentInspection = ContentInspection.Pending,
    val issue: ScanInterruption? = null,
    val image: ImageInspection? = null,
    val video: VideoInspection? = null,
)
