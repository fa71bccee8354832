/*
 * Streams one recorded video's bytes, found by id, to a Media3 player from a leased file
 * descriptor on its parent source. open looks up the record, leases the parent, checks its version
 * and sets the byte window. read serves bytes from that window and rechecks the version as it
 * goes. close releases the input, the lease and both databases, and open calls it on failure.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

class LocalVideoDataSource(
    private val context: Context,
    private val id: String,
    private val progress: (Int) -> Unit
) : BaseDataSource(false) {
    private var input: FdVideoInput? = null
    private var lease: LocalResource.Lease? = null
    private var scan: ScanDatabase? = null
    private var lib: LibraryDatabase? = null
    private var parent = ""
    private var version = ""
    private var offset = 0L
    private var end: Long? = null
    private var uri: Uri? = null
    private var checkedAt = 0L

    override fun open(spec: DataSpec): Long {
        transferInitializing(spec)
        progress(0)
        try {
            scan = ScanDatabase(context)
            lib = LibraryDatabase(context)
            val item = MediaBytes(context, scan!!, lib!!).record(id)
            // Only records starting at byte 0 of their parent are accepted, so the stream offset
            // is used directly as the parent file position.
            require(item.offset == 0L) { "视频提取区间暂未支持" }
            lease = LocalResource(context, scan!!).open(item.parent)
            require(lease!!.version.matches(item.version)) { "源视频已变化，请重新查找" }
            parent = item.parent
            version = item.version
            input = FdVideoInput(lease!!.fd, lease!!.version.size)
            require(input!!.seekable) { "此来源不能定位，暂不能播放；可保存原文件" }
            offset = spec.position
            // The lease's size comes first, then the input's size; if both are null the length
            // stays unknown.
            end = lease!!.version.size ?: input!!.size
            if (spec.length != C.LENGTH_UNSET.toLong()) {
                // Example: size 1000, position 200 and length 300 give end 500; with an unknown
                // size, end becomes position plus length.
                end = minOf(end ?: Long.MAX_VALUE, offset + spec.length)
            }
            require(end == null || offset <= end!!) { "视频位置超出源文件" }
            uri = spec.uri
            checkedAt = SystemClock.elapsedRealtime()
            transferStarted(spec)
            // Returns the bytes left in the window, or C.LENGTH_UNSET when the end is unknown.
            return end?.minus(offset) ?: C.LENGTH_UNSET.toLong()
        } catch (exception: Exception) {
            // uri is still null at this point, so close frees what was acquired without calling
            // transferEnded.
            close()
            throw IOException(exception.message ?: "无法读取视频来源", exception)
        }
    }

    override fun read(buffer: ByteArray, off: Int, length: Int): Int {
        if (length == 0) return 0
        progress(0)
        val now = SystemClock.elapsedRealtime()
        // Re-validate the source version at most every two seconds while reading.
        if (now - checkedAt >= 2000) {
            checkedAt = now
            check(LocalResource(context, scan!!).version(parent).matches(version)) { "来源授权或版本已变化" }
        }
        val max = end?.minus(offset)
        if (max != null && max <= 0) return C.RESULT_END_OF_INPUT
        // The request is capped to the window: with end 500, offset 450 and length 4096, at most
        // 50 bytes are asked for.
        val read = input!!.readAt(offset, buffer, off, minOf(length.toLong(), max ?: length.toLong()).toInt())
        if (read < 0) return C.RESULT_END_OF_INPUT
        offset += read
        progress(read)
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        // transferEnded is only called when open set uri, which it does just before
        // transferStarted.
        val opened = uri != null
        uri = null
        // Each release is wrapped separately, so one failure does not stop the later releases.
        runCatching { input?.close() }
        input = null
        runCatching { lease?.close() }
        lease = null
        runCatching { scan?.close() }
        scan = null
        runCatching { lib?.close() }
        lib = null
        if (opened) transferEnded()
    }
}
