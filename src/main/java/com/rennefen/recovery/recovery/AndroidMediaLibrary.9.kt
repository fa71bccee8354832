package com.rennefen.recovery.recovery

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.rennefen.recovery.core.product.ExportPermit
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.recovery.ExportSummary
import com.rennefen.recovery.core.recovery.MediaLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspending export operations: opening the device gallery, reading export status and
// the export list, retrying, cancelling and opening an export.
class AndroidMediaLibrary(private val context: Context, internal val db: LibraryDatabase) : MediaLibrary, PolicyAwareVideoPreview {
    override suspend fun openDeviceGallery(batchId: String) = withContext(Dispatchers.IO) {
        ExportStatusReader.open(context, batchId)
    }
    override suspend fun exportStatus(id: String) = withContext(Dispatchers.IO) {
        ExportStatusReader.read(context, id)
    }
    override suspend fun exports() = withContext(Dispatchers.IO) {
        // Without a live export worker process, running and cancel-requested batches cannot progress any further.
        if (workerPresent(":exportworker") == false) {
            db.writableDatabase.execSQL("UPDATE exports SET state='Interrupted' WHERE state='Running'")
            db.writableDatabase.execSQL("UPDATE exports SET state='Cancelled' WHERE state='CancelRequested'")
        }
        db.readableDatabase.rawQuery("SELECT b.id,b.state,COUNT(x.id),SUM(CASE WHEN x.status='Published' THEN 1 ELSE 0 END),SUM(CASE WHEN x.status='Failed' THEN 1 ELSE 0 END),b.error,COALESCE(SUM(x.document),0) FROM exports b LEFT JOIN export_items x ON b.id=x.batch GROUP BY b.id ORDER BY b.created DESC LIMIT 40", null).use {
            // The last field is true only when no item of the batch has a nonzero document value.
            buildList { while (it.moveToNext()) add(ExportSummary(it.getString(0), it.getString(1), it.getLong(2), it.getLong(3), it.getLong(4), it.getString(5), it.getLong(6)==0L)) }
        }
    }
    override suspend fun retryExport(id: String) = retryInternal(id, null)
    override suspend fun retryExport(id: String, permit: ExportPermit) = retryInternal(id, permit)
    private suspend fun retryInternal(id: String, permit: ExportPermit?) {
        // Refuses to retry while the previous worker process is still alive, so two workers never
        // run the same batch; error throws IllegalStateException.
        if (workerPresent(":exportworker") == true) error("正在等待上一次保存退出")
        withContext(Dispatchers.IO) {
            // Without a permit only the state is reset, so stored permit fields are kept.
            if (permit == null) db.writableDatabase.update("exports", values("state" to "Queued"), "id=?", arrayOf(id))
            else {
                // The permit is checked against the current target before anything is written.
                if (!Evidence.sameTarget(context,permit.targetFingerprint)) error("保存目标不可读取")
                // The acknowledgement expires one day later: now + 86,400,000 ms is 24 h.
                val now=System.currentTimeMillis(); db.writableDatabase.update("exports", values("state" to "Queued","plan_id" to permit.planId,"permit_jti" to permit.jti,"audience" to permit.audienceHash,"nonce" to permit.nonce,"valid_until" to permit.exportFactsUntil.toEpochMilliseconds(),"exported_range_id" to permit.exportedRangeId,"policy_snapshot_hash" to permit.policySnapshotHash,"target_fingerprint" to permit.targetFingerprint,"export_target_authorized" to 1,"export_permit_created" to now,"export_permit_acked" to now,"export_acknowledgement_expires_at" to now+86_400_000L,"export_delivery_state" to "DeliveryUnknownShareVisible","updated" to now), "id=?", arrayOf(id))
            }
        }
        // From API 26 a service started in the background must use startForegroundService.
        withContext(Dispatchers.Main) { val intent=Intent(context, com.rennefen.recovery.recovery.ImageExportService::class.java).putExtra("batch", id); if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent) }
    }
    override suspend fun cancelExport(id: String) = withContext(Dispatchers.IO) {
        // Completed batches keep their state; an unknown id changes no row.
        db.writableDatabase.update("exports", values("state" to "CancelRequested"), "id=? AND state!='Completed'", arrayOf(id))
        // Returns Unit rather than the updated row count.
        Unit
    }
    override suspend fun openExport(id: String) {
        // Only the first published item is opened; with none, nothing is started.
        val uri = withContext(Dispatchers.IO) { db.readableDatabase.rawQuery("SELECT x.target,m.kind FROM export_items x JOIN media m ON m.id=x.id WHERE x.batch=? AND x.status='Published' LIMIT 1", arrayOf(id)).use { cursor -> if (cursor.moveToFirst()) Uri.parse(cursor.getString(0)) to (if (cursor.getString(1)=="Video") "video/*" else "image/*") else null } } ?: return
        withContext(Dispatchers.Main) { context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri.first, uri.second).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
    }
}
