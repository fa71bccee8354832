/*
 * Adds export batches from the local database to the recovery history and passes everything else
 * to the wrapped repository. Records with "export:" ids are built from query rows. For that reason
 * upsert rejects them, and find locates one by rebuilding the recovery list. Recovery listings
 * merge both sources, newest first.
 */
package com.rennefen.recovery.recovery

import android.content.Context

import com.rennefen.recovery.core.history.HistoryKind
import com.rennefen.recovery.core.history.HistoryOutcome
import com.rennefen.recovery.core.history.HistoryRecord
import com.rennefen.recovery.core.history.HistoryRepository
import com.rennefen.recovery.core.recovery.MediaType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.io.use

class AndroidExportHistory(context: Context, private val previous: HistoryRepository) : HistoryRepository {
    private val db = LibraryDatabase.shared(context)
    /**
     * Export entries are derived from the database, so writing one here throws
     * IllegalArgumentException instead of reaching the wrapped store.
     */
    override suspend fun upsert(record: HistoryRecord) { require(!record.id.startsWith("export:")); previous.upsert(record) }
    override suspend fun find(id: String): HistoryRecord? = if (id.startsWith("export:")) list(HistoryKind.Recovery).firstOrNull { it.id == id } else previous.find(id)
    override suspend fun list(kind: HistoryKind): List<HistoryRecord> {
        val old = previous.list(kind)
        if (kind != HistoryKind.Recovery) return old
        val exported = withContext(Dispatchers.IO) {
            // Only batches with at least one Published item appear, capped at the 100 newest. The
            // entry is a video only when MAX(m.kind) equals "Video". The outcome is Exported only
            // if published equals total items, so 3 of 4 gives PartialFailure.
            db.readableDatabase.rawQuery("SELECT b.id,b.created,COUNT(x.id),SUM(CASE WHEN x.status='Published' THEN 1 ELSE 0 END),MAX(m.kind) FROM exports b JOIN export_items x ON b.id=x.batch JOIN media m ON m.id=x.id GROUP BY b.id HAVING SUM(CASE WHEN x.status='Published' THEN 1 ELSE 0 END)>0 ORDER BY b.created DESC LIMIT 100", null).use { c ->
                buildList { while (c.moveToNext()) add(HistoryRecord("export:${c.getString(0)}", HistoryKind.Recovery, if (c.getString(4) == "Video") MediaType.Video else MediaType.Photo, if (c.getString(4) == "Video") "已保存视频副本" else "已保存图片副本", c.getLong(1), if (c.getLong(3) == c.getLong(2)) HistoryOutcome.Exported else HistoryOutcome.PartialFailure, "实际发布 ${c.getLong(3)}/${c.getLong(2)} 项，已核对复制长度和摘要；不代表修复所有像素。", true)) }
            }
        }
        // Both sources are interleaved in time, so the merged list is sorted again.
        return (exported + old).sortedByDescending { it.timestampEpochMillis }
    }
}
