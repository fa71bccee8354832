/*
 * Builds the decode input for a preview after rejecting items whose parent's live version no
 * longer matches the recorded one.
 */
package com.rennefen.recovery.recovery

import android.content.Context

import com.rennefen.recovery.core.recovery.LibraryItem

import java.io.IOException

internal suspend fun loadPreviewInput(
    scan: ScanDatabase,
    pixels: Int,
    context: Context,
    db: LibraryDatabase,
    item: LibraryItem
): PreviewInput {
    prioritizePreview(scan, pixels)
    val record = MediaBytes(context, scan, db).record(item.id)
    val current = PreviewGlide.liveVersion(context, scan, record.parent)
    if (!current.matches(record.version)) {
        throw IOException("源文件已变化，请重新查找")
    }
    // Embedded items are read through materialized bytes, others through a Glide source; both
    // carry the recorded version.
    if (item.embedded) {
        return PreviewInput(MediaBytes(context, scan, db).materialize(item.id), record.version)
    }
    return PreviewInput(glideSource(scan, record.parent, record.version), record.version)
}
