/*
 * Runs as a bound service that takes preview requests through a Messenger on the main looper and
 * handles them one at a time on a single-thread executor. Each request names an item id and a
 * pixel size; only video items go on to VideoPoster, and the bitmap is written as a PNG under the
 * cache directory, which is then trimmed. The outcome is stored in the media table's preview
 * column and sent back to the requester as a Bundle with a status and either a path or a message.
 * A process-kill timer guards each decode.
 */
package com.rennefen.recovery.recovery

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import com.rennefen.recovery.core.recovery.MediaType
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImagePreviewWorker : Service() {
    private class UnsupportedPreview : Exception("当前版本暂不支持此格式预览，可保存原文件")

    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        val task = Bundle(message.data)
        val reply = message.replyTo
        io.execute {
            val result = Bundle()
            // Kills this worker process if decoding does not finish in time.
            val killer = Runnable { Process.killProcess(Process.myPid()) }
            main.postDelayed(killer, 18_000)
            val scanDatabase = ScanDatabase(this@ImagePreviewWorker)
            val database = LibraryDatabase(this@ImagePreviewWorker)
            try {
                val id = task.getString("id")!!
                // A missing key reads as 0 and becomes 64; a request for 5000 becomes 1536.
                val pixels = task.getInt("pixels").coerceIn(64, 1536)
                // single() throws when the lookup returns zero or several items; that lands in the
                // Exception branch as Failed with the generic hint.
                if (database.items(listOf(id)).single().kind != MediaType.Video) throw UnsupportedPreview()
                val bitmap = VideoPoster.decode(this@ImagePreviewWorker, scanDatabase, database, id, pixels)
                // Caps the bitmap at 4096 × 576 = 2,359,296 pixels; a larger one fails the
                // requirement and is reported as Failed.
                require(bitmap.width * bitmap.height.toLong() <= 4096L * 576L)
                val dir = File(cacheDir, "decoded-previews").apply { mkdirs() }
                val path = dir.resolve("${stableId(id, pixels.toString())}.png")
                // A false result from compress makes check throw, so no Ready state is written for
                // an incomplete file.
                path.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                bitmap.recycle()
                MediaBytes(this@ImagePreviewWorker, scanDatabase, database)
                    .trim(path.parentFile!!, path, 64L shl 20)
                database.writableDatabase.update("media", values("preview" to "Ready"), "id=?", arrayOf(id))
                result.putString("path", path.path); result.putString("status", "Ready")
            } catch (_: OutOfMemoryError) {
                // runCatching keeps a failing update from replacing the BudgetLimited reply.
                runCatching { database.writableDatabase.update("media", values("preview" to "BudgetLimited"), "id=?", arrayOf(task.getString("id"))) }
                result.putString("status", "BudgetLimited")
                result.putString("message", "内存预算不足，可保存原文件")
            } catch (e: Exception) {
                val id = task.getString("id")
                val state = when {
                    e is UnsupportedPreview -> "Unsupported"
                    // The Unsupported phrases are tested before the budget phrase, so a message
                    // that matches both is classed as Unsupported.
                    e.message?.contains("不可定位") == true || e.message?.contains("不能定位") == true || e.message?.contains("加密") == true -> "Unsupported"
                    e.message?.contains("预算") == true -> "BudgetLimited"
                    else -> "Failed"
                }
                // Without an id no row is updated, but a reply is still sent.
                if (id != null) database.writableDatabase.update("media", values("preview" to state), "id=?", arrayOf(id))
                result.putString("status", state)
                // Messages without CJK characters are replaced by a generic hint.
                result.putString("message", when (e) {
                    is SecurityException -> "目录授权已失效，请重新授权"
                    is FileNotFoundException -> "源文件已不存在"
                    else -> e.message?.takeIf { it.any { ch -> ch in '\u4e00' until '\ua000' } } ?: "此设备无法生成预览，可保存原文件"
                })
            } finally {
                main.removeCallbacks(killer)
                scanDatabase.close()
                database.close()
            }
            // A send that throws, for example to a client that has gone away, is ignored.
            try { reply.send(Message.obtain(null, 1).apply { data = result }) } catch (_: Exception) {}
        }
        /**
         * Returning true marks the message as handled.
         */
        true
    })

    override fun onBind(intent: Intent): IBinder = messenger.binder
    /**
     * shutdownNow interrupts a decode in progress, and the process is then killed after normal
     * teardown.
     */
    override fun onDestroy() { io.shutdownNow(); super.onDestroy(); Process.killProcess(Process.myPid()) }
}
