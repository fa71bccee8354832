package com.rennefen.recovery.recovery

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.PreviewFrame
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AndroidMediaLibrary(
    private val context: Context,
    internal val db: LibraryDatabase,
    private val previewMutex: Mutex,
) : MediaLibrary, PolicyAwareVideoPreview {
    override suspend fun preview(id: String, pixels: Int): PreviewFrame {
        // single() throws unless the id matches exactly one item, and nothing here catches that.
        val item = withContext(Dispatchers.IO) { db.items(listOf(id)).single() }
        // Photos skip the mutex and the worker.
        if (item.kind == MediaType.Photo) return context.glidePreviewFrame(id, pixels)
        // Non-photo previews are rendered one at a time by the bound preview worker.
        return previewMutex.withLock {
            // Large previews take priority: running deep checks are asked to pause.
            if (pixels >= 1024) withContext(Dispatchers.IO) {
                scans.engine.db.writableDatabase.execSQL("UPDATE deep_jobs SET state='PauseRequested',error='预览优先，深入检查已暂停，可显式继续' WHERE state='Running'")
            }
            val result = CompletableDeferred<Bundle>()
            val handler = Handler(Looper.getMainLooper())
            // The data is copied because the Message is recycled once the handler returns.
            val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
                result.complete(Bundle(message.data)); true
            })
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    val request = Message.obtain().apply {
                        replyTo = messenger
                        data = Bundle().apply {
                            putString("id", id)
                            putInt("pixels", pixels)
                        }
                    }
                    // A failed send fails the await at once instead of waiting for the timeout.
                    runCatching { Messenger(service).send(request) }
                        .onFailure { result.completeExceptionally(it) }
                }

                override fun onServiceDisconnected(name: ComponentName?) = Unit
            }
            try {
                withContext(Dispatchers.Main) {
                    // A false bind result throws here and is reported as a Failed frame.
                    check(context.bindService(Intent(context, ImagePreviewWorker::class.java), connection, Context.BIND_AUTO_CREATE))
                }
                // This single 20 s limit covers binding, connecting and the worker's reply.
                val bundle = withTimeout(20_000) { result.await() }
                withContext(Dispatchers.IO) {
                    val preview = bundle.getString("preview")
                    if (bundle.getBoolean("ok")) PreviewFrame(preview, "Real")
                    else PreviewFrame(null, bundle.getString("failure", "Failed"), bundle.getString("detail", ""))
                }
            } catch (e: Exception) {
                // A timeout becomes a Failed frame, but any other cancellation is rethrown so the
                // caller's cancellation still propagates.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                PreviewFrame(null, "Failed", e.message ?: "预览未完成")
            } finally {
                // Unbinding is posted to the main looper. runCatching covers an unbind after a
                // failed or absent bind, which throws.
                handler.post { runCatching { context.unbindService(connection) } }
            }
        }
    }

    override suspend fun playVideo(id: String) {
        playVideo(id, PreviewAccess(true, 5000L))
    }

    override suspend fun playVideo(id: String, access: PreviewAccess) {
        launchVideoPreview(id, access, 0L)
    }
}
