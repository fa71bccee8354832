/*
 * Streams a local source file into Glide for preview decoding. loadData opens a lease on the file
 * and fails if the file's version no longer matches the model. It then gives Glide a duplicated
 * descriptor wrapped in BudgetedStream, which limits reads to 64 MiB and 15 seconds. cancel,
 * loadData and every read share the stopped flag and the cancellation signal, so a cancel can stop
 * work at any stage. cleanup closes the stream before the lease.
 */
package com.rennefen.recovery.recovery

import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean

internal class SourceFetcher(
    private val loader: SourceLoader,
    private val model: GlideLocalSource,
) : DataFetcher<InputStream> {
    /**
     * Stored as soon as the file opens, so cleanup can release it even when a later check fails.
     */
    @Volatile private var lease: LocalResource.Lease? = null
    @Volatile private var stream: InputStream? = null
    private val cancellationSignal = CancellationSignal()
    private val stopped = AtomicBoolean(false)

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        try {
            if (stopped.get()) throw OperationCanceledException()
            cancellationSignal.throwIfCanceled()
            val opened = LocalResource(
                loader.context,
                AndroidScanTasks.get(loader.context).engine.db,
            ).open(model.parent, cancellationSignal)
            lease = opened
            // Checked again after opening because cancel can arrive while the open is still
            // running.
            if (stopped.get()) throw OperationCanceledException()
            cancellationSignal.throwIfCanceled()
            if (!opened.version.matches(model.version)) throw IOException("源文件已变化，请重新查找")
            // The stream reads from a duplicate, so closing the stream closes only the duplicate
            // and leaves the lease's descriptor for the lease to close.
            val dup = ParcelFileDescriptor.dup(opened.fd.fileDescriptor)
            val rawStream = ParcelFileDescriptor.AutoCloseInputStream(dup)
            // One deadline covers every read of this stream, not each call separately.
            val absoluteDeadline = SystemClock.elapsedRealtime() + 15_000L
            stream = BudgetedStream(rawStream, this, absoluteDeadline)
            callback.onDataReady(stream)
        } catch (error: Exception) {
            // Cancellation, a version mismatch and open errors all end here as a load failure.
            callback.onLoadFailed(error)
        }
    }

    /**
     * Errors from either close are logged, not thrown, so a failed stream close still lets the
     * lease close.
     */
    override fun cleanup() {
        runCatching { stream?.close() }.onFailure { closeError ->
            Log.w("RecoveryPreview", "stream_close_failed", closeError)
        }
        stream = null
        runCatching { lease?.close() }.onFailure { closeError ->
            Log.w("RecoveryPreview", "lease_close_failed", closeError)
        }
        lease = null
    }
    override fun cancel() {
        // Set first, so loadData and every later read fail at their next check.
        stopped.set(true)
        PreviewGlide.cancel(cancellationSignal) { runCatching { stream?.close() } }
    }
    override fun getDataClass(): Class<InputStream> = InputStream::class.java
    override fun getDataSource(): DataSource = DataSource.LOCAL

    /** 限制预览读取的总字节数和截止时间，并响应取消。 */
    private class BudgetedStream(
        stream: InputStream,
        private val owner: SourceFetcher,
        private val deadline: Long,
    ) : FilterInputStream(stream) {
        private var consumed = 0L

        override fun read(): Int {
            checkBudget()
            val value = super.read()
            if (value >= 0) consumed += 1
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (length == 0) return 0
            checkBudget()
            // Cuts the request to the remaining budget. With 67,108,000 bytes consumed, an
            // 8,192-byte request reads at most 864. checkBudget has already ensured that at least
            // one byte remains.
            val allowed = minOf(length.toLong(), 67_108_864L - consumed).toInt()
            val count = super.read(buffer, offset, allowed)
            if (count > 0) consumed += count
            return count
        }

        private fun checkBudget() {
            if (owner.stopped.get()) throw OperationCanceledException()
            owner.cancellationSignal.throwIfCanceled()
            if (consumed >= 67_108_864L) throw IOException("超过64MiB预览读取预算，可保存原文件")
            if (SystemClock.elapsedRealtime() > deadline) throw IOException("预览读取超时，可保存原文件")
        }
    }
}
