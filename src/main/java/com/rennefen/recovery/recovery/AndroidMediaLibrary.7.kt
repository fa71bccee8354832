package com.rennefen.recovery.recovery

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.rennefen.recovery.core.product.ExportPermit
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.recovery.MediaLibrary
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Save routines: lock a mutex, check write permission, queue export rows in the
// database and start the export service.
class AndroidMediaLibrary(
    private val context: Context,
    private val writePermission: suspend () -> Boolean,
    private val document: suspend (String) -> Uri?
) : MediaLibrary, PolicyAwareVideoPreview {
    private val db = LibraryDatabase(context)
    private val saveMutex = Mutex()

    override suspend fun saveItem(id: String): String = saveItemInternal(id, null)

    override suspend fun saveItem(id: String, permit: ExportPermit?): String = saveItemInternal(id, permit)

    /**
     * The mutex serializes saves, so the worker check and the queueing of rows are not interleaved
     * by two concurrent calls.
     */
    private suspend fun saveItemInternal(id: String, permit: ExportPermit?): String = saveMutex.withLock {
        // On Android 9 and below, writing to the shared gallery needs the runtime write
        // permission; newer versions skip this check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            check(writePermission()) { "保存到相册需要写权限" }
        }
        // Refuses to queue while the export worker process is running.
        check(workerPresent(":exportworker") != true) { "请等待当前导出完成" }
        // A permit's batch id is reused so the queued rows carry the id the permit refers to.
        val batch = permit?.batchId ?: UUID.randomUUID().toString()
        withContext(Dispatchers.IO) {
            val database = db.writableDatabase
            database.beginTransaction()
            try {
                // INSERT ... SELECT queues nothing, without error, when no media row matches the
                // id.
                database.execSQL("INSERT INTO exports(id,task,state,created) SELECT ?,task,'Queued',? FROM media WHERE id=?", arrayOf(batch,System.currentTimeMillis(),id))
                database.execSQL("INSERT INTO export_items(batch,id,version,status) SELECT ?,id,version,'Queued' FROM media WHERE id=?", arrayOf(batch,id))
                // If validation throws, the transaction ends unmarked and both inserts roll back.
                permit?.let { validateExportPermit(database, batch, it) }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        withContext(Dispatchers.Main) {
            val intent = Intent(context, ImageExportService::class.java).putExtra("batch", batch)
            // From Android 8 the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent)
            else context.startService(intent)
        }
        batch
    }

    override suspend fun saveOriginal(id: String): String? = saveOriginalInternal(id, null)
    override suspend fun saveOriginal(id: String, permit: ExportPermit?): String? = saveOriginalInternal(id, permit)
    private suspend fun saveOriginalInternal(id: String, permit: ExportPermit?): String? {
        val source = withContext(Dispatchers.IO) { db.readableDatabase.rawQuery("SELECT name FROM media WHERE id=?", arrayOf(id)).use { check(it.moveToFirst()); it.getString(0) } }
        // Slashes become underscores so the name stays a single file name; a null target queues
        // nothing and returns null.
        val target = document(source.replace('/', '_')) ?: return null
        val batch = permit?.batchId ?: UUID.randomUUID().toString()
        withContext(Dispatchers.IO) {
            val database = db.writableDatabase
            database.beginTransaction()
            try {
                database.execSQL("INSERT INTO exports(id,task,state,created) SELECT ?,task,'Queued',? FROM media WHERE id=?", arrayOf(batch,System.currentTimeMillis(),id))
                database.execSQL("INSERT INTO export_items(batch,id,version,status,target,document) SELECT ?,id,version,'Queued',?,1 FROM media WHERE id=?", arrayOf(batch,target.toString(),id))
                permit?.let { validateExportPermit(database, batch, it) }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        withContext(Dispatchers.Main) {
            val intent = Intent(context, ImageExportService::class.java).putExtra("batch", batch)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent)
            else context.startService(intent)
        }
        return batch
    }

}
