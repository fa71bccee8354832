/*
 * Pairs a library item with its export time, copy count and gallery flag, and takes its id from
 * that item.
 */
package com.rennefen.recovery.core.recovery

data class RecoveredMedia(
    val media: LibraryItem,
    val exportedAt: Long,
    val copies: Long,
    val inSystemGallery: Boolean
) {
    val id: String get() = media.id
}
