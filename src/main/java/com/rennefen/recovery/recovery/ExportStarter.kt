/*
 * Prepares an export batch for a task and makes sure the export service will process it. The
 * caller gets either a new batch built from the current selections or the batch returned by
 * library.freeze. Before that, rows left by a dead worker process are settled. A fresh batch's
 * inserts and the optional permit check share one transaction, so a failure leaves no partial
 * batch. Every path that reaches the service start first refuses to proceed while another batch is
 * Running.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.app.ActivityManager
import android.os.Build
import android.os.Process
import com.rennefen.recovery.core.product.ExportPermit
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 把任务的选中项入队（或复用冻结批次），必要时启动导出服务，返回批次 id。
object ExportStarter {
    suspend fun selected(context: Context, task: String, freshCopy: Boolean = false, permit: ExportPermit? = null) = withContext(Dispatchers.IO) {
        val library = LibraryDatabase.shared(context)
        val db = library.writableDatabase
        // The result is null when the service or process list is unavailable, and that case skips
        // both the cleanup and the fresh-copy guard.
        val exportProcessAlive = context.getSystemService(ActivityManager::class.java)?.runningAppProcesses
            ?.any { it.uid == Process.myUid() && it.processName == "${context.packageName}:exportworker" }
        if (exportProcessAlive == false) {
            // 导出进程不在：遗留的 Running 记为中断。
            db.execSQL("UPDATE exports SET state='Interrupted' WHERE state='Running'")
            // 遗留的 CancelRequested 记为已取消。
            db.execSQL("UPDATE exports SET state='Cancelled' WHERE state='CancelRequested'")
        }
        if (freshCopy) {
            // A null liveness result passes this check, so the Running-row query below is the
            // remaining guard.
            check(exportProcessAlive != true) { "请等待当前导出完成" }
            db.rawQuery("SELECT 1 FROM exports WHERE state='Running' LIMIT 1", null).use {
                if (it.moveToFirst()) throw IllegalStateException("另一个保存任务正在进行")
            }
        }
        val batch = if (freshCopy) {
            // Reusing the permit's batch id is what lets the batch match in validateExportPermit
            // pass.
            val id = permit?.batchId ?: UUID.randomUUID().toString()
            db.beginTransaction()
            try {
                db.execSQL("INSERT INTO exports(id,task,state,created) VALUES(?,?,'Queued',?)", arrayOf<Any>(id, task, System.currentTimeMillis()))
                // Each selected media row of the task becomes a Queued item that records its id
                // and version.
                db.execSQL("INSERT INTO export_items(batch,id,version,status) SELECT ?,m.id,m.version,'Queued' FROM media m JOIN selections s ON s.id=m.id WHERE m.task=?", arrayOf(id, task))
                val selectedCount = db.rawQuery("SELECT COUNT(*) FROM export_items WHERE batch=?", arrayOf(id)).use {
                    it.moveToFirst(); it.getLong(0)
                }
                // Throwing here skips setTransactionSuccessful, so endTransaction rolls back both
                // inserts.
                if (selectedCount <= 0) throw IllegalStateException("请先选择要保存的内容")
                permit?.let { validateExportPermit(db, id, it) }
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
            id
        } else library.freeze(task)
        val existingState = db.rawQuery("SELECT state FROM exports WHERE id=?", arrayOf(batch)).use {
            it.moveToFirst(); it.getString(0)
        }
        if (existingState != "Completed") {
            if (db.rawQuery("SELECT 1 FROM exports WHERE state='Running' AND id!=? LIMIT 1", arrayOf(batch)).use { it.moveToFirst() }) {
                throw IllegalStateException("另一个保存任务正在进行")
            }
            // Only Partial, Cancelled or Interrupted batches are requeued. Queued and Running
            // states are left unchanged.
            db.update("exports", values("state" to "Queued"), "id=? AND state IN ('Partial','Cancelled','Interrupted')", arrayOf(batch))
            withContext(Dispatchers.Main) {
                // On API 26 and above the service is started as a foreground service.
                val intent = Intent(context, ImageExportService::class.java).putExtra("batch", batch); if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
            }
        }
        batch
    }
}

// 授权须属于该批次且额度为正，批次条目数须在 1 到额度之间。
fun validateExportPermit(sql: SQLiteDatabase, batch: String, permit: ExportPermit) {
    // A mismatched batch id or a non-positive quota throws IllegalArgumentException.
    require(batch == permit.batchId && permit.maximumItems > 0L) { "导出授权无效" }
    val count = sql.rawQuery("SELECT COUNT(*) FROM export_items WHERE batch=?", arrayOf(batch)).use {
        it.moveToFirst(); it.getLong(0)
    }
    // With a maximumItems of 5, a batch of 6 items throws IllegalStateException. So does an empty
    // batch.
    check(count > 0L && count <= permit.maximumItems) { "所选数量已变化，请重新确认导出额度" }
}
