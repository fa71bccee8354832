/*
 * Reads and updates export batch state in the shared library database, and starts, cancels or
 * opens exports. When the ":exportworker" process is confirmed absent, read first settles stale
 * rows: Running becomes Interrupted, CancelRequested becomes Cancelled, and unfinished items whose
 * target already holds the output become Published. It then totals the batch's items into an
 * ExportSummary. retry queues the batch and starts ImageExportService, cancel only flags the batch
 * for stopping, and open shows the newest published item.
 */
package com.rennefen.recovery.recovery

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.MediaStore

import com.rennefen.recovery.core.recovery.ExportSummary

import java.io.File

object ExportStatusReader {
    private fun db(context: Context) = LibraryDatabase.shared(context).writableDatabase
    /**
     * Returns null when ActivityManager or the process list is unavailable, so callers that
     * compare with false treat that case as "maybe running".
     */
    private fun worker(context: Context): Boolean? = context.getSystemService(ActivityManager::class.java)
        ?.runningAppProcesses
        ?.any { it.uid == Process.myUid() && it.processName == context.packageName + ":exportworker" }
    // Checks whether an unfinished item's target already holds the complete output.
    private fun isPublished(context: Context, uri: Uri, item: Cursor): Boolean {
        // Cursor columns follow read's query: 2 is the expected byte count and 3 the document
        // flag.
        if (uri.scheme == "file") return File(checkNotNull(uri.path)).let { it.isFile && it.length() == item.getLong(2) }
        if (item.getInt(3) == 1)
            return context.contentResolver.openAssetFileDescriptor(uri, "r")?.use {
                // A negative length means the provider reports no size, which is accepted as
                // complete.
                it.length < 0L || it.length == item.getLong(2)
            } == true
        // From API 29 a MediaStore row is finished once IS_PENDING is 0; earlier, being able to
        // open it is enough.
        return if (Build.VERSION.SDK_INT >= 29)
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)
                    ?.use { it.moveToFirst() && it.getInt(0) == 0 } == true
            else context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } == true
    }
    fun read(context: Context, id: String): ExportSummary? {
        val database = db(context)
        if (worker(context) == false) {
            database.execSQL("UPDATE exports SET state='Interrupted' WHERE id=? AND state='Running'", arrayOf(id))
            database.execSQL("UPDATE exports SET state='Cancelled' WHERE id=? AND state='CancelRequested'", arrayOf(id))
            database.rawQuery("SELECT id,target,bytes,document FROM export_items WHERE batch=? AND status!='Published' AND target IS NOT NULL AND sha IS NOT NULL AND bytes>0", arrayOf(id)).use {
                while (it.moveToNext()) {
                    val uri = Uri.parse(it.getString(1))
                    // A target that fails to open or query counts as unpublished instead of
                    // aborting the whole read.
                    if (runCatching { isPublished(context, uri, it) }.getOrDefault(false))
                        database.execSQL("UPDATE export_items SET status='Published',error=NULL WHERE batch=? AND id=?", arrayOf(id, it.getString(0)))
                }
            }
        }
        // The LEFT JOIN and COALESCE keep a batch with no items as one row of zeros; for example,
        // three items with two Published and one Failed give counts 3, 2 and 1.
        return database.rawQuery("SELECT b.id,b.state,COUNT(x.id),COALESCE(SUM(x.status='Published'),0),COALESCE(SUM(x.status='Failed'),0),b.error,COALESCE(SUM(x.document),0),COALESCE(SUM(x.status!='Published' AND x.target IS NOT NULL),0) FROM exports b LEFT JOIN export_items x ON x.batch=b.id WHERE b.id=? GROUP BY b.id", arrayOf(id)).use {
            // The seventh argument is true only when no item has the document flag set.
            if (it.moveToFirst()) ExportSummary(it.getString(0), it.getString(1), it.getLong(2), it.getLong(3), it.getLong(4), it.getString(5), it.getLong(6) == 0L, it.getLong(7)) else null
        }
    }
    /**
     * check throws IllegalStateException unless the worker is known to be absent, including when
     * worker returns null.
     */
    fun retry(context: Context, id: String) = check(worker(context) == false) { "请等待当前导出结束" }.also {
        db(context).execSQL("UPDATE exports SET state='Queued' WHERE id=? AND state!='Completed'", arrayOf(id))
        val intent = Intent(context, ImageExportService::class.java).putExtra("batch", id)
        // From API 26 background starts need startForegroundService, which obliges the service to
        // call startForeground.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
    }
    /**
     * Only Queued or Running batches change; the request becomes Cancelled in read once no worker
     * is running.
     */
    fun cancel(context: Context, id: String) = db(context).execSQL(
        "UPDATE exports SET state='CancelRequested' WHERE id=? AND state IN ('Queued','Running')", arrayOf(id))
    fun open(context: Context, batch: String?) {
        // With a null batch the filter and its argument are both left out, so the newest published
        // item across all batches is picked.
        val opened = db(context).rawQuery("SELECT x.target,m.kind FROM export_items x JOIN media m ON m.id=x.id WHERE x.status='Published'${if (batch != null) " AND x.batch=?" else ""} ORDER BY x.rowid DESC LIMIT 1", batch?.let { arrayOf(it) }).use {
            if (it.moveToFirst()) Pair(Uri.parse(it.getString(0)), if (it.getString(1) == "Video") "video/*" else "image/*") else null
        } ?: error("还没有已保存内容")
        // Opening the target first makes a deleted or revoked copy fail here rather than in the
        // viewer.
        context.contentResolver.openAssetFileDescriptor(opened.first, "r")?.use {} ?: error("此副本不可用")
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(opened.first, opened.second).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
