/*
 * Groups a page of scan entries with the sequence values that bound it.
 */
package com.rennefen.recovery.core.recovery

data class ScanEntryPage(
    val entries: List<ScanEntry>,
    val upperSequence: Long,
    val nextAfterSequence: Long?,
)
