/*
 * Installs a Glide loader for GlideLocalSource models once per process, and runs blocking
 * LocalResource version checks off the caller's thread. liveVersion submits each check to the
 * bounded validators pool and waits for it as a coroutine, with a 15-second limit. On cancellation
 * or timeout it interrupts the task and passes the CancellationSignal to the single cancellation
 * thread through cancel.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.os.CancellationSignal
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine

internal object PreviewGlide {
    /**
     * Four fixed threads and 32 queue slots hold at most 36 checks; the default abort policy makes
     * the next submit throw RejectedExecutionException, which liveVersion turns into an
     * IOException.
     */
    internal val validators = ThreadPoolExecutor(
        4,
        4,
        0L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(32),
        ThreadFactory { task ->
            Thread(task, "preview-source-check").apply {
                isDaemon = true
            }
        },
    )
    /**
     * A view of Dispatchers.IO that runs at most four tasks at once.
     */
    val checks: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(4)
    /**
     * One thread runs cancel requests in order; when 64 are queued, DiscardOldestPolicy drops the
     * oldest so execute does not throw.
     */
    private val cancellations = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(64),
        ThreadFactory { task ->
            Thread(task, "preview-provider-cancel").apply {
                isDaemon = true
            }
        },
        ThreadPoolExecutor.DiscardOldestPolicy(),
    )
    /**
     * Read and set only inside the synchronized install, so the factory is prepended once.
     */
    private var installed = false

    @Synchronized
    fun install(context: Context) {
        if (installed) return
        Glide.get(context).registry.prepend(
            GlideLocalSource::class.java,
            InputStream::class.java,
            object : ModelLoaderFactory<GlideLocalSource, InputStream> {
                override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideLocalSource, InputStream> {
                    // Uses the application context rather than the context passed in.
                    return SourceLoader(context.applicationContext)
                }

                override fun teardown() {
                    Unit
                }
            },
        )
        installed = true
    }

    /**
     * Runs close and then signal.cancel on the cancellation thread, so the caller blocks on
     * neither; a request dropped by the full queue never runs.
     */
    fun cancel(signal: CancellationSignal, close: () -> Unit = {}) {
        cancellations.execute {
            close()
            signal.cancel()
        }
    }

    suspend fun liveVersion(
        context: Context,
        scan: ScanDatabase,
        parent: String,
    ): LocalResource.Version {
        // When 15,000 ms pass, the timeout cancels the inner coroutine, which runs the
        // invokeOnCancellation block below.
        return withTimeout(15_000) {
            suspendCancellableCoroutine { cont ->
                val signal = CancellationSignal()
                val future = try {
                    validators.submit(
                        Runnable {
                            try {
                                cont.resume(LocalResource(context, scan).version(parent, signal))
                            } catch (e: Exception) {
                                cont.resumeWithException(e)
                            }
                        },
                    )
                } catch (e: RejectedExecutionException) {
                    cont.resumeWithException(
                        IOException("预览来源检查繁忙，请稍后重试"),
                    )
                    // No task was queued, so no cancellation handler is registered.
                    return@suspendCancellableCoroutine
                }
                cont.invokeOnCancellation {
                    // Interrupts a running check or cancels a queued one; purge then frees its
                    // queue slot.
                    future.cancel(true)
                    validators.purge()
                    cancel(signal)
                }
            }
        }
    }
}
