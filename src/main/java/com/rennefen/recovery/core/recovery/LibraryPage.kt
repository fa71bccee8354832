/*
 * Holds one page of library items with its paging values and counters; the six trailing counters
 * default to zero.
 */
package com.rennefen.recovery.core.recovery

/**
 * Only the first seven fields must be given at construction.
 */
data class LibraryPage(
    val items: List<LibraryItem>,
    val upper: Long,
    val offset: Int,
    val more: Boolean,
    val newItems: Long,
    val selected: Long,
    val selectedOutside: Long,
    val total: Long = 0,
    val embeddedTotal: Long = 0,
    val previewReady: Long = 0,
    val previewFailed: Long = 0,
    val playable: Long = 0,
    val playbackFailed: Long = 0
)
