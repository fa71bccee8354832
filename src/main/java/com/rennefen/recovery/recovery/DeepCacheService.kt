/*
 * Runs one resumable deep scan of a parent resource inside a foreground service, then ends its own
 * process. onStartCommand claims the parent id and starts the foreground notification, then hands
 * the work to a single background thread. That thread settles the scan kind and start offset from
 * the deep_jobs row and scans the lease's descriptor with CacheProbe. It hashes and stores each
 * hit, checkpointing the offset as it goes, and writes a final state. The main-thread watchdog
 * reads the shared parent and progress fields and kills the process if heartbeats stop.
 */
package com.rennefen.recovery.recovery

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.rennefen.recovery.recovery.inspect.CacheProbe
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class DeepCacheService : Service() {
    /**
     * A single thread means the job's body runs serially; onDestroy interrupts it with
     * shutdownNow.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Non-null once a job has been claimed; it blocks further starts and arms the watchdog.
     */
    private var parent: String? = null
    /**
     * Holds the elapsedRealtime of the last heartbeat; the scan's cancel callback refreshes it at
     * most every 250 ms.
     */
    private val progress = AtomicLong()
    private val handler = Handler(Looper.getMainLooper())
    // Kills the process once a running job has reported no progress for 20 seconds.
    private val watchdog = object : Runnable {
        override fun run() {
            // While parent is null, the watchdog keeps rescheduling itself every second without
            // checking anything.
            if (parent != null && SystemClock.elapsedRealtime() - progress.get() > 20000L) Process.killProcess(Process.myPid())
            else handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts on it on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel("deep-cache","深入检查",NotificationManager.IMPORTANCE_LOW))
        handler.post(watchdog)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start that arrives while a job is claimed is ignored, so each process serves one
        // parent.
        if (parent != null) return START_NOT_STICKY
        val id = intent?.getStringExtra("parent") ?: run { stopSelf(); return START_NOT_STICKY }
        parent = id
        val progress = progress
        // Seeding the heartbeat here keeps the watchdog from measuring against 0 and killing the
        // process at once.
        progress.set(SystemClock.elapsedRealtime())
        startForeground(7201, (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this,"deep-cache") else Notification.Builder(this)).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("深入检查现存文件").setContentText("已发现的内容保留；可在结果页暂停").build())
        io.execute {
            val db = ScanDatabase(this@DeepCacheService)
            try {
                val requestedKind = intent.getStringExtra("kind")
                val requested = if (requestedKind == "Resume") "Embedded" else requestedKind ?: "Embedded"
                // The placeholder row shows CheckingAccess before the lease opens; CONFLICT_IGNORE
                // leaves an existing row untouched.
                db.writableDatabase.insertWithOnConflict("deep_jobs", null, values("parent" to id,"version" to "Unverified","offset" to 0L,"state" to "CheckingAccess","kind" to requested), SQLiteDatabase.CONFLICT_IGNORE)
                val resource = LocalResource(this, db)
                resource.open(id).use { lease ->
                val key = lease.version.key
                val database = db.writableDatabase
                val existing = database.rawQuery("SELECT version,offset,kind FROM deep_jobs WHERE parent=?", arrayOf(id)).use { if (it.moveToFirst()) Triple(it.getString(0), it.getLong(1), it.getString(2)) else null }
                // Resume and a null kind take the stored kind, while an explicit kind wins; for
                // example, a stored MiniThumbV4 with Resume stays MiniThumbV4.
                val kind = when { requestedKind == "Resume" -> existing?.third ?: "Embedded"; requestedKind != null -> requestedKind; else -> existing?.third ?: "Embedded" }
                // An unknown kind throws IllegalArgumentException, which the generic handler
                // records as Interrupted.
                require(kind == "Embedded" || kind == "MiniThumbV4")
                // A stored key other than the placeholder that differs from the lease's key means
                // the source changed, so earlier results are dropped.
                if (existing != null && existing.first != "Unverified" && existing.first != key) {
                    database.delete("derived", "parent=?", arrayOf(id))
                    throw java.io.IOException("父容器已变化，请建立新的检查")
                }
                val kindChanged = existing != null && existing.third != kind
                if (kindChanged) database.delete("derived", "parent=?", arrayOf(id))
                // A new job or a changed kind restarts at 0; otherwise the scan resumes from the
                // stored offset.
                val start = if (kindChanged || existing == null) 0L else existing.second
                val carriedBytes = if (kindChanged) 0L else database.rawQuery("SELECT bytes FROM deep_jobs WHERE parent=?", arrayOf(id)).use { if (it.moveToFirst()) it.getLong(0) else 0L }
                // REPLACE rewrites the whole row, so columns not listed here fall back to their
                // defaults.
                database.insertWithOnConflict("deep_jobs", null, values("parent" to id, "version" to key, "offset" to start, "bytes" to carriedBytes, "state" to "Running","kind" to kind), SQLiteDatabase.CONFLICT_REPLACE)
                var lastAccess = 0L
                var nextOffset = start
                // Reading through the lease's own descriptor keeps the scan on the opened file;
                // the cancel callback throws to stop the scan on a key change or a non-Running
                // state.
                RandomAccessFile("/proc/self/fd/${lease.fd.fd}","r").use { file ->
                    val checkpoint = CacheProbe.scan(file, start, miniThumbV4 = kind == "MiniThumbV4", cancelled = {
                        if (SystemClock.elapsedRealtime()-lastAccess>=250){ lastAccess=SystemClock.elapsedRealtime(); if(resource.version(id).key!=key) throw java.io.IOException("SourceChanged"); progress.set(SystemClock.elapsedRealtime()); if(database.rawQuery("SELECT state FROM deep_jobs WHERE parent=?", arrayOf(id)).use{it.moveToFirst();it.getString(0)}!="Running") throw InterruptedException() }
                    }) { hit ->
                        if (resource.version(id).key != key) throw java.io.IOException("SourceChanged")
                        // Each hit is hashed in 64 KiB reads; for example, length 150000 reads
                        // 65536, 65536 and then 18928 bytes.
                        val digest = MessageDigest.getInstance("SHA-256")
                        var remaining = hit.length
                        val buffer = ByteArray(65536)
                        file.seek(hit.offset)
                        while (remaining > 0) {
                            val read = file.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                            // A file shorter than the hit ends in EOFException and the job is
                            // marked Interrupted.
                            if (read < 0) throw java.io.EOFException(); digest.update(buffer, 0, read); remaining -= read
                        }
                        val sha = digest.digest().joinToString("") { "%02x".format(it) }
                        // The derived row, the change record and the offset commit together, so a
                        // kill never advances the offset past an unsaved hit.
                        database.beginTransaction(); try {
                            // The id is derived from parent, key, offset and length, so a hit
                            // rescanned after a resume is ignored.
                            database.insertWithOnConflict("derived", null, values("id" to stableId(id, key, hit.offset.toString(), hit.length.toString()), "parent" to id, "version" to key, "offset" to hit.offset, "length" to hit.length, "image" to ImageRecord.encode(hit.image), "evidence" to hit.evidence, "sha256" to sha), SQLiteDatabase.CONFLICT_IGNORE)
                            // MiniThumbV4 resumes at the next 10000-byte boundary, other kinds right after the hit.
                            nextOffset = if (kind == "MiniThumbV4") ((hit.offset / 10000L) + 1L) * 10000L else hit.offset + hit.length
                            // A change row is added for each task whose entry id equals the
                            // parent; with no entry, nothing is added.
                            database.execSQL("INSERT INTO image_changes(task,id,kind) SELECT task,?,'derived' FROM entries WHERE id=?", arrayOf(stableId(id, key, hit.offset.toString(), hit.length.toString()), id))
                            // For example, a hit at 23456 resumes MiniThumbV4 at 30000, or
                            // Embedded of length 1000 at 24456.
                            database.update("deep_jobs", values("offset" to nextOffset), "parent=?", arrayOf(id))
                            database.setTransactionSuccessful()
                        } finally { database.endTransaction() }
                    }
                    // The scanner's bytesRead is added to the carried total, and complete selects
                    // Completed over BudgetLimited.
                    if (resource.version(id).key == key) database.execSQL("UPDATE deep_jobs SET offset=?,bytes=bytes+?,state=?,error=NULL WHERE parent=?", arrayOf(checkpoint.nextOffset, checkpoint.bytesRead, if(checkpoint.complete)"Completed"else"BudgetLimited", id))
                    else throw java.io.IOException("SourceChanged")
                }
                }
                } catch (e: InterruptedException) {
                    // An InterruptedException is thrown when the state left Running, so the job
                    // becomes Paused and keeps its results.
                    db.writableDatabase.update("deep_jobs", values("state" to "Paused"), "parent=?", arrayOf(id))
                } catch (e: Exception) {
                    db.writableDatabase.update("deep_jobs", values("state" to "Interrupted", "error" to (e.message ?: e.javaClass.simpleName)), "parent=?", arrayOf(id))
                    if (e.message?.contains("SourceChanged") == true) db.writableDatabase.delete("derived", "parent=?", arrayOf(id))
                } finally { db.close(); handler.post { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); Process.killProcess(Process.myPid()) } }
            }
        return START_NOT_STICKY
    }
    override fun onBind(intent: Intent?): Nothing? = null
    /**
     * Destroying the service also ends the process, so an in-flight job stops without writing a
     * final state.
     */
    override fun onDestroy() { handler.removeCallbacks(watchdog); io.shutdownNow(); super.onDestroy(); Process.killProcess(Process.myPid()) }
    /**
     * When the foreground time limit hits, the process is killed and the deep_jobs row keeps
     * whatever state it last had.
     */
    override fun onTimeout(startId:Int, fgsType:Int){ stopSelf(); Process.killProcess(Process.myPid()) }
}
