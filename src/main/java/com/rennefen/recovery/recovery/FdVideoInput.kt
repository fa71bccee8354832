/*
 * Adapts a ParcelFileDescriptor to VideoInput and counts every byte it reads in bytesRead. size
 * comes from the caller, or from statSize when that is not negative, and is otherwise null. An
 * lseek probe at construction decides the read mode: seekable descriptors reposition before each
 * read, while pipes are filled once, front to back, into a fixed buffer.
 */
package com.rennefen.recovery.recovery

import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants

import com.rennefen.recovery.recovery.inspect.VideoInput
import com.rennefen.recovery.recovery.inspect.VideoProbe

/**
 * 用 dup 持有独立的描述符，调用方可自行关闭原 pfd。可定位的文件按
 * 绝对位置读取；不可定位的流只缓存前 64 KiB，超出范围即抛 NonSeekable。
 */
class FdVideoInput(
    fd: ParcelFileDescriptor,
    reportedSize: Long?,
) : VideoInput {
    private val owned = ParcelFileDescriptor.dup(fd.fileDescriptor)
    override val size: Long? = reportedSize ?: owned.statSize.takeIf { it >= 0 }
    var bytesRead = 0L
        private set
    private val stream = ParcelFileDescriptor.AutoCloseInputStream(owned)
    override val seekable: Boolean =
        try {
            // lseek fails with ErrnoException on pipes and sockets, which marks the input as
            // non-seekable.
            Os.lseek(owned.fileDescriptor, 0, OsConstants.SEEK_CUR)
            true
        } catch (e: ErrnoException) {
            false
        }
    private val prefix = if (seekable) null else ByteArray(65_536)
    private var filled = 0

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, count: Int): Int {
        require(position >= 0 && offset >= 0 && count >= 0 && offset <= buffer.size - count)
        if (count == 0) return 0
        if (seekable) {
            Os.lseek(owned.fileDescriptor, position, OsConstants.SEEK_SET)
            // The stream is a plain descriptor stream, so it reads from the position that lseek
            // just set; it may return fewer than count bytes.
            val read = stream.read(buffer, offset, count)
            if (read > 0) bytesRead += read
            return read
        }
        val target = position + count
        // For example, position 65,000 with count 1,000 gives a target of 66,000, which is past
        // 65,536 and throws.
        if (target > prefix!!.size) throw VideoProbe.NonSeekable()
        while (filled < target) {
            val read = stream.read(prefix, filled, target.toInt() - filled)
            if (read < 0) break
            filled += read
            bytesRead += read
        }
        // If the stream ended after 100 bytes, readAt(90, count 20) returns 10 bytes and
        // readAt(100, …) returns -1.
        val available = minOf(count, filled - position.toInt())
        if (available <= 0) return -1
        prefix.copyInto(buffer, offset, position.toInt(), position.toInt() + available)
        return available
    }

    override fun close() {
        stream.close()
    }
}
