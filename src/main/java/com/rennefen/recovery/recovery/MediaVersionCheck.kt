/*
 * Suspends to compare an item's recorded version with the live version of its parent, and throws
 * IOException on mismatch so the preview fails as source-changed.
 */
package com.rennefen.recovery.recovery

import android.content.Context

import com.rennefen.recovery.core.recovery.LibraryItem

import java.io.IOException

internal suspend fun checkMediaVersion(context: Context, scan: ScanDatabase, db: LibraryDatabase, item: LibraryItem) {
    val record = MediaBytes(context, scan, db).record(item.id)
    val current = PreviewGlide.liveVersion(context, scan, record.parent)
    if (!current.matches(record.version)) {
        throw IOException("源文件已变化，请重新查找")
    }
}
