/*
 * Runs one export batch in a foreground service. A single worker thread walks the batch's
 * unpublished items and copies each one from a recovered copy or the scanned source. Depending on
 * API level and item type, the copy goes to a new MediaStore entry, a chosen document, or a file
 * in the public Pictures or Movies folder. Each copy is verified by hashing it back. Progress
 * lives in the library database: items move through Copying to Published, Failed or Cancelled, and
 * the batch ends Cancelled, Completed or Partial. checkCancelled is the shared heartbeat that
 * feeds the watchdog and aborts on cancellation, and each run ends by killing the process.
 */
package com.rennefen.recovery.recovery

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Started with a "batch" extra naming an export row. All database and file work happens on the io
 * thread, while the main looper only runs the watchdog and the final shutdown.
 */
class ImageExportService : Service() {
    internal companion object {
        // The cancel callbacks reach the private checkCancelled through this.
        fun cancelled(service: ImageExportService, db: SQLiteDatabase, batch: String) = service.checkCancelled(db, batch)
    }
    /**
     * One worker thread, so items of a batch are processed strictly in sequence.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Never reset to false: the process is killed when a run finishes, so a fresh process starts
     * with it cleared.
     */
    private var busy = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written on the io thread by checkCancelled and read on the main thread by the watchdog,
     * hence volatile.
     */
    @Volatile private var lastProgress = SystemClock.elapsedRealtime()
    // Kills the process when a running export has made no progress for 20 seconds.
    private val watchdog = object : Runnable {
        // Runs once a second. The timestamp only advances when checkCancelled runs, which digest
        // does before every 64 KiB read and the copy and export calls receive as a callback, so a
        // stalled read or write trips the 20-second limit.
        override fun run() {
            if (busy && SystemClock.elapsedRealtime() - lastProgress > 20_000) Process.killProcess(Process.myPid())
            else main.postDelayed(this, 1_000)
        }
    }
    override fun onBind(intent: Intent?) = null
    override fun onCreate() { super.onCreate(); main.post(watchdog) }
    /**
     * Stopping the service also ends the process, abandoning any running item; its row keeps the
     * Copying status and target for the next run to clean up or reuse.
     */
    override fun onDestroy() { main.removeCallbacks(watchdog); io.shutdownNow(); super.onDestroy(); Process.killProcess(Process.myPid()) }
    /**
     * Called when the foreground-service time limit is reached; the export is abandoned the same
     * way as in onDestroy.
     */
    override fun onTimeout(startId: Int, fgsType: Int) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); Process.killProcess(Process.myPid()) }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while a batch runs is ignored, and its batch is not queued.
        if (busy) return START_NOT_STICKY
        val batch = intent?.getStringExtra("batch") ?: run { stopSelf(); return START_NOT_STICKY }
        busy = true
        // Notification channels exist only from API 26, so older versions use the channel-less
        // builder below.
        if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel("image-export", "保存媒体", NotificationManager.IMPORTANCE_LOW))
        startForeground(7301, (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, "image-export") else Notification.Builder(this)).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("正在保存媒体副本").setContentText("查找与保存分别管理").build())
        io.execute {
        val scan = ScanDatabase(this)
        val library = LibraryDatabase(this)
        val db = library.writableDatabase
        try {
            // Moves the batch to Running unless a cancel was already requested, so a cancelled
            // batch stays cancelled and the first checkCancelled stops it.
            db.update("exports", values("state" to "Running"), "id=? AND state NOT IN ('Cancelled','CancelRequested')", arrayOf(batch))
            // Columns by index: 0 id, 1 status, 2 stored target, 3 stored hash, 4 stored byte
            // count, 5 media format, 6 item snapshot version, 7 current media version, 8 document
            // flag, 9 media kind. Items run in media sequence order.
            db.rawQuery("SELECT x.id,x.status,x.target,x.sha,x.bytes,m.format,x.version,m.version,x.document,m.kind FROM export_items x JOIN media m ON m.id=x.id WHERE x.batch=? AND x.status!='Published' ORDER BY m.seq", arrayOf(batch)).use { rows ->
                while (rows.moveToNext()) {
                    val id = rows.getString(0)
                    val store = RecoveredMediaStore(this, library)
                    val saved = store.input(batch, id)
                    val isVideo = rows.getString(9) == "Video"
                    val document = rows.getInt(8) == 1
                    var target = rows.getString(2)?.let(Uri::parse)
                    var committed = false
                    try {
                        checkCancelled(db, batch)
                        // A recovered copy's own MIME type wins over the media row's format. For
                        // example, "image/heif" gives "HEIF", which later maps to extension
                        // "heic". Unknown or missing types fall back to column 5.
                        val format = if (saved == null) rows.getString(5) else when (contentResolver.getType(saved.uri)?.lowercase()) {
                                "image/jpeg" -> "JPEG"
                                "image/png" -> "PNG"
                                "image/gif" -> "GIF"
                                "image/bmp" -> "BMP"
                                "image/heic", "image/heif" -> "HEIF"
                                "image/avif" -> "AVIF"
                                "image/webp" -> "WebP"
                                "image/tiff" -> "TIFF"
                                "video/x-matroska" -> "MKV"
                                "video/quicktime" -> "MOV"
                                "video/mp4" -> "MP4"
                                "video/webm" -> "WebM"
                                "video/3gpp" -> "ThreeGP"
                                else -> rows.getString(5)
                            }
                        // Up to API 28, non-document items go to a plain file through legacyCopy.
                        // Its result is written as Published here, and continue skips the
                        // MediaStore path.
                        if (Build.VERSION.SDK_INT <= 28 && !document) {
                            val copied = legacyCopy(batch, id, format, isVideo, scan, library, { checkCancelled(db, batch) }, saved)
                            target = copied.first
                            committed = true
                            db.update("export_items", values("status" to "Published", "target" to target.toString(), "sha" to copied.second.second, "bytes" to copied.second.first, "error" to null), "batch=? AND id=?", arrayOf(batch, id))
                            continue
                        }
                        // Without a recovered copy the bytes come from the scanned source, so the
                        // item's snapshot version must still equal the media row's version.
                        if (saved == null) require(rows.getString(6) == rows.getString(7)) { "保存快照版本不一致" }
                        // A target from an earlier run whose content already matches is published as is.
                        if (target != null && rows.getString(3) != null) {
                            // Re-hashes the earlier target; a deleted target counts as no match
                            // rather than an error.
                            val previous = try { contentResolver.openInputStream(target)?.use { it.digest { checkCancelled(db, batch) } } } catch (e: FileNotFoundException) { null }
                            if (previous != null && previous.first == rows.getLong(4) && previous.second == rows.getString(3)) {
                                // A still-pending entry written from the scanned source is
                                // published only if that source file is unchanged since it was
                                // recorded.
                                if (saved == null && !document && target.unpublished()) {
                                    val record = MediaBytes(this, scan, library).record(id)
                                    check(LocalResource(this, scan).version(record.parent).matches(record.version)) { "源文件已变化，请重新查找" }
                                }
                                // Clearing IS_PENDING is what makes the entry visible in the
                                // gallery.
                                if (!document && Build.VERSION.SDK_INT >= 29) contentResolver.update(target, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                                db.update("export_items", values("status" to "Published", "error" to null), "batch=? AND id=?", arrayOf(batch, id))
                                continue
                            }
                        }
                        // An earlier non-document target that did not match is discarded. A
                        // pending entry must be deleted first, and failure to delete stops this
                        // item. An already-visible entry is left in place.
                        if (target != null && !document) {
                            if (target.unpublished() && contentResolver.delete(target, null, null) <= 0) error("无法清理上次未完成目标，请恢复目标访问后重试")
                            target = null
                        }
                        // A chosen document whose earlier copy was hashed but no longer matches is
                        // never overwritten; the user must pick a new location.
                        if (target != null && document && rows.getString(3) != null) throw IOException("保存目标已变化，请重新选择新位置")
                        // Formats without a known extension are only allowed for documents, which
                        // get "bin".
                        val ext = when (format) { "JPEG" -> "jpg"; "PNG" -> "png"; "GIF" -> "gif"; "BMP" -> "bmp"; "HEIF" -> "heic"; "AVIF" -> "avif"; "WebP" -> "webp"; "TIFF" -> "tiff"; "MKV" -> "mkv"; "MOV" -> "mov"; "MP4" -> "mp4"; "WebM" -> "webm"; "ThreeGP" -> "3gp"; else -> if (document) "bin" else throw IOException("此格式请使用保存原文件") }
                        // For example, "ThreeGP" becomes "3gp" and then "video/3gpp", and an image
                        // with "jpg" becomes "image/jpeg".
                        val mime = if (isVideo) when (ext) { "mkv" -> "video/x-matroska"; "mov" -> "video/quicktime"; "3gp" -> "video/3gpp"; else -> "video/$ext" } else "image/${if (ext == "jpg") "jpeg" else ext}"
                        val folder = if (isVideo) "Movies/Recovery" else "Pictures/Recovery"
                        // The name keeps the first 8 characters of the batch and 12 of the id, so
                        // shorter values are used whole. From API 29 the entry is created pending
                        // in the Recovery folder.
                        val details = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "Recovery_${batch.take(8)}_${id.take(12)}.$ext"); put(MediaStore.MediaColumns.MIME_TYPE, mime); if (Build.VERSION.SDK_INT >= 29) { put(MediaStore.MediaColumns.RELATIVE_PATH, folder); put(MediaStore.MediaColumns.IS_PENDING, 1) } }
                        if (!document) target = contentResolver.insert(if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, details) ?: throw IOException("无法创建保存目标")
                        // The same output is recorded in owned_outputs under each identity it can
                        // appear as: its documents-provider id here, then an external-storage path
                        // or file path, then its media URI.
                        if (!document && Build.VERSION.SDK_INT >= 26) runCatching { MediaStore.getDocumentUri(this, target!!)?.let { scan.writableDatabase.insertWithOnConflict("owned_outputs", null, values("authority" to it.authority, "document" to DocumentsContract.getDocumentId(it)), SQLiteDatabase.CONFLICT_IGNORE) } }
                        if (!document) {
                            if (Build.VERSION.SDK_INT >= 29) scan.writableDatabase.insertWithOnConflict("owned_outputs", null, values("authority" to "com.android.externalstorage.documents", "document" to "primary:$folder/Recovery_${batch.take(8)}_${id.take(12)}.$ext"), SQLiteDatabase.CONFLICT_IGNORE)
                            else runCatching { contentResolver.query(target!!, arrayOf(MediaStore.MediaColumns.DATA), null, null, null).use { if (it != null && it.moveToFirst()) scan.writableDatabase.insertWithOnConflict("owned_outputs", null, values("authority" to "file", "document" to it.getString(0)), SQLiteDatabase.CONFLICT_IGNORE) } }
                        }
                        if (!document && target != null) scan.writableDatabase.insertWithOnConflict("owned_outputs", null, values("authority" to "media", "document" to target.toString()), SQLiteDatabase.CONFLICT_IGNORE)
                        // A document item needs a target already stored in its row; otherwise the
                        // item fails here.
                        val externalTarget = target ?: throw IOException("请重新选择保存原文件的目标")
                        if (document && DocumentsContract.isDocumentUri(this, externalTarget)) scan.writableDatabase.insertWithOnConflict("owned_outputs", null, values("authority" to externalTarget.authority, "document" to DocumentsContract.getDocumentId(externalTarget)), SQLiteDatabase.CONFLICT_IGNORE)
                        // The target is stored before any byte is written, so after a crash the
                        // next run finds it, then reuses or deletes it.
                        db.update("export_items", values("target" to externalTarget.toString(), "status" to "Copying", "error" to null), "batch=? AND id=?", arrayOf(batch, id))
                        // Mode "w" truncates an existing document. The returned summary is the
                        // byte count and SHA-256 of what was written.
                        val summary = contentResolver.openOutputStream(externalTarget, "w")!!.use { out -> if (saved != null) store.copy(saved, out) { checkCancelled(db, batch) } else MediaBytes(this, scan, library).export(id, out, { checkCancelled(db, batch) }, !document) }
                        // Reads the target back independently, so a write the provider silently
                        // shortened or altered fails the check below.
                        val verified = contentResolver.openInputStream(externalTarget)!!.use { it.digest { checkCancelled(db, batch) } }
                        check(summary == verified) { "目标副本摘要不一致" }
                        // The hash is stored before publishing because the reuse check above only
                        // trusts a target that has one.
                        db.update("export_items", values("sha" to summary.second, "bytes" to summary.first), "batch=? AND id=?", arrayOf(batch, id))
                        // A last cancel check before the entry becomes visible.
                        checkCancelled(db, batch)
                        // Exactly one row must be updated, or the item fails with the entry still
                        // pending.
                        if (!document && Build.VERSION.SDK_INT >= 29) check(contentResolver.update(externalTarget, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null) == 1)
                        // From here on the catch block must not delete the target.
                        committed = true
                        db.update("export_items", values("status" to "Published", "error" to null), "batch=? AND id=?", arrayOf(batch, id))
                    } catch (e: Exception) {
                        // Removes a half-written target: an unhashed document, or a still pending media entry.
                        if (!committed && target != null && (if (document) rows.getString(3) == null else target.unpublished())) {
                            if (runCatching { contentResolver.delete(target!!, null, null) > 0 }.getOrDefault(false)) target = null
                        }
                        // Cancellation marks the item Cancelled rather than Failed. The fallback
                        // text is used for exceptions without a message.
                        db.update("export_items", values("status" to if (e is InterruptedException) "Cancelled" else "Failed", "target" to target?.toString(), "error" to (e.message ?: "未完成目标暂无法清理，恢复访问后可重试")), "batch=? AND id=?", arrayOf(batch, id))
                        // Cancellation stops the whole batch; any other failure moves on to the
                        // next item.
                        if (e is InterruptedException) break
                    }
                }
            }
            val incomplete = db.rawQuery("SELECT COUNT(*) FROM export_items WHERE batch=? AND status!='Published'", arrayOf(batch)).use { it.moveToFirst(); it.getLong(0) }
            val cancelled = db.rawQuery("SELECT state FROM exports WHERE id=?", arrayOf(batch)).use { it.moveToFirst(); it.getString(0) in listOf("CancelRequested", "Cancelled") }
            val error = db.rawQuery("SELECT error FROM export_items WHERE batch=? AND status!='Published' AND error IS NOT NULL LIMIT 1", arrayOf(batch)).use { if (it.moveToFirst()) it.getString(0) else null }
            // Cancellation takes precedence. Otherwise the batch is Completed only when every item
            // is Published, and Partial with the first stored error when any item is not.
            db.update("exports", values("error" to error, "state" to when { cancelled -> "Cancelled"; incomplete == 0L -> "Completed"; else -> "Partial" }), "id=?", arrayOf(batch))
        } finally { scan.close(); library.close(); Handler(Looper.getMainLooper()).post { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); Process.killProcess(Process.myPid()) } }
        }
        return START_NOT_STICKY
    }
    /**
     * Expects the export row to exist. Besides the cancel check, each call counts as progress for
     * the watchdog.
     */
    private fun checkCancelled(db: SQLiteDatabase, batch: String) { lastProgress = SystemClock.elapsedRealtime(); val state = db.rawQuery("SELECT state FROM exports WHERE id=?", arrayOf(batch)).use { it.moveToFirst(); it.getString(0) }; if (state == "Cancelled" || state == "CancelRequested") throw InterruptedException("用户取消保存") }
    /**
     * True only for a content URI on API 29 or later whose IS_PENDING is 1. Query failures and
     * missing rows count as published.
     */
    private fun Uri.unpublished() = scheme == "content" && Build.VERSION.SDK_INT >= 29 && runCatching { contentResolver.query(this, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)?.use { it.moveToFirst() && it.getInt(0) == 1 } ?: false }.getOrDefault(false)
    private fun legacyCopy(
        batch: String,
        id: String,
        format: String,
        video: Boolean,
        scan: ScanDatabase,
        library: LibraryDatabase,
        checkCancelled: () -> Unit,
        saved: RecoveredMediaStore.Source? = null
    ): Pair<Uri, Pair<Long, String>> {
        // Writing directly to the public folders needs the storage permission on these API levels.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) throw SecurityException("保存到相册需要写权限")
        // HEIF and AVIF have no mapping here, so those items fail with a message pointing to
        // saving the original file.
        val ext = when (format) { "JPEG" -> "jpg"; "PNG" -> "png"; "GIF" -> "gif"; "BMP" -> "bmp"; "WebP" -> "webp"; "TIFF" -> "tiff"; "MKV" -> "mkv"; "MOV" -> "mov"; "MP4" -> "mp4"; "WebM" -> "webm"; "ThreeGP" -> "3gp"; else -> throw IOException("请使用保存原文件到所选位置") }
        val root = File(Environment.getExternalStoragePublicDirectory(if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES), "Recovery").apply { check(isDirectory || mkdirs()) }
        // Hidden temporary name, fixed per batch and item, so a rerun overwrites the same temp
        // file.
        val temp = File(root, ".Recovery_${batch}_$id.pending")
        val db = library.writableDatabase
        val selected = db.rawQuery("SELECT target,sha,bytes FROM export_items WHERE batch=? AND id=?", arrayOf(batch, id)).use { if (it.moveToFirst()) Triple(it.getString(0), it.getString(1), it.getLong(2)) else null }
        // A file from an earlier run whose content already matches is reused.
        if (selected?.first?.startsWith("file:") == true && selected.second != null) { val existing = File(Uri.parse(selected.first).path!!); if (existing.parentFile?.canonicalPath == root.canonicalPath && existing.isFile) { val actual = existing.inputStream().use { it.digest(checkCancelled) }; if (actual.first == selected.third && actual.second == selected.second) return indexFile(existing) to actual } }
        // The temp file is recorded as owned before it is created.
        scan.writableDatabase.insertWithOnConflict("owned_outputs", null, values("authority" to "file", "document" to temp.path), SQLiteDatabase.CONFLICT_IGNORE)
        // The stored hash is cleared, so an interrupted copy can never pass the reuse check above.
        db.update("export_items", values("target" to Uri.fromFile(temp).toString(), "status" to "Copying", "sha" to null), "batch=? AND id=?", arrayOf(batch, id))
        var final: File? = null
        try {
            val summary = temp.outputStream().use { output ->
                (if (saved != null) RecoveredMediaStore(this, library).copy(saved, output, checkCancelled) else MediaBytes(this, scan, library).export(id, output, checkCancelled)).also { output.fd.sync() }
            }
            check(temp.inputStream().use { it.digest(checkCancelled) } == summary)
            // A random UUID name avoids collisions with any earlier export.
            val publishedName = "Recovery_${UUID.randomUUID()}.$ext"
            val published = File(root, publishedName)
            // Reserves the name exclusively so an existing file is never overwritten.
            Os.close(Os.open(published.path, OsConstants.O_CREAT or OsConstants.O_EXCL or OsConstants.O_WRONLY, 438))
            final = published
            scan.writableDatabase.insertWithOnConflict("owned_outputs", null, values("authority" to "file", "document" to published.path), SQLiteDatabase.CONFLICT_IGNORE)
            // The rename replaces the empty reserved file with the verified content.
            check(temp.renameTo(published))
            db.update("export_items", values("target" to Uri.fromFile(published).toString(), "sha" to summary.second, "bytes" to summary.first), "batch=? AND id=?", arrayOf(batch, id))
            checkCancelled()
            val uri = indexFile(published)
            return uri to summary
        } catch (e: Exception) {
            // Removes the reserved or renamed final file on any failure. The finally block then
            // deletes the temp file, which after a successful rename no longer exists.
            final?.delete()
            throw e
        } finally {
            temp.delete()
        }
    }
    /**
     * Blocks the calling worker thread until the media scanner reports the file, at most 15
     * seconds. A timeout or a null URI is an error.
     */
    private fun indexFile(file: File): Uri {
        val latch = CountDownLatch(1)
        var indexed: Uri? = null
        MediaScannerConnection.scanFile(this, arrayOf(file.path), null) { _, uri -> indexed = uri; latch.countDown() }
        if (!latch.await(15, TimeUnit.SECONDS)) throw IOException("媒体索引尚未确认")
        return indexed ?: throw IOException("目标索引失败")
    }
    /**
     * Reads in 64 KiB chunks, checking for cancellation before each read. A 100,000-byte stream
     * takes reads of 65,536 and 34,464 bytes plus the final -1, giving three checks and the pair
     * (100000, a 64-character lowercase hex SHA-256).
     */
    private fun java.io.InputStream.digest(checkCancelled: () -> Unit): Pair<Long, String> { val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(65_536); var size = 0L; while (true) { checkCancelled(); val read = read(buffer); if (read < 0) break; digest.update(buffer, 0, read); size += read }; return size to digest.digest().joinToString("") { "%02x".format(it) } }
}
