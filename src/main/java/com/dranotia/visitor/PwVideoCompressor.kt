package com.dranotia.visitor

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** A video written to the app's cache, ready for upload; [close] deletes the file. */
class PwPreparedVideo(
    val file: File,
    val size: Long,
    val durationMillis: Long,
    val width: Int,
    val height: Int,
) : AutoCloseable {
    override fun close() {
        file.delete()
    }
}

/**
 * Turns a picked video into an MP4 file under `cacheDir/pw-video-*.mp4`: the audio and video
 * tracks are copied into a fresh MP4 container, dropping every other track and the source's
 * metadata. Progress goes from 0 to 100; null means the length is unknown.
 */
object PwVideoCompressor {
    const val MAX_BYTES = 50_000_000L
    private const val BUFFER_BYTES = 1 shl 20

    @SuppressLint("WrongConstant")
    suspend fun prepare(context: Context, uri: Uri, onProgress: (Int?) -> Unit): PwPreparedVideo =
        withContext(Dispatchers.IO) {
            val output = File.createTempFile("pw-video-", ".mp4", context.cacheDir)
            val extractor = MediaExtractor()
            var muxer: MediaMuxer? = null
            try {
                extractor.setDataSource(context, uri, null)
                muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                val tracks = mutableMapOf<Int, Int>()
                var durationUs = 0L
                var width = 0
                var height = 0
                var rotation = 0
                for (index in 0 until extractor.trackCount) {
                    val format = extractor.getTrackFormat(index)
                    val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                    if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
                    if (format.containsKey(MediaFormat.KEY_DURATION)) durationUs = maxOf(durationUs, format.getLong(MediaFormat.KEY_DURATION))
                    if (mime.startsWith("video/")) {
                        width = format.getInteger(MediaFormat.KEY_WIDTH)
                        height = format.getInteger(MediaFormat.KEY_HEIGHT)
                        if (format.containsKey(MediaFormat.KEY_ROTATION)) rotation = format.getInteger(MediaFormat.KEY_ROTATION)
                    }
                    extractor.selectTrack(index)
                    tracks[index] = muxer.addTrack(format)
                }
                require(tracks.isNotEmpty() && width > 0 && height > 0) { "视频读取失败，请重新选择" }
                muxer.setOrientationHint(rotation)
                muxer.start()
                onProgress(if (durationUs > 0) 0 else null)
                val buffer = ByteBuffer.allocate(BUFFER_BYTES)
                val info = android.media.MediaCodec.BufferInfo()
                var lastPercent = 0
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val track = extractor.sampleTrackIndex
                    if (track < 0) break
                    val read = extractor.readSampleData(buffer, 0)
                    if (read < 0) break
                    info.set(0, read, extractor.sampleTime, extractor.sampleFlags)
                    tracks[track]?.let { muxer.writeSampleData(it, buffer, info) }
                    check(output.length() < MAX_BYTES) { "视频太大，无法发送，请选择压缩后小于 50MB 的视频" }
                    if (durationUs > 0) {
                        val percent = (extractor.sampleTime * 100 / durationUs).toInt().coerceIn(0, 99)
                        if (percent > lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                    extractor.advance()
                }
                muxer.stop()
                muxer.release()
                muxer = null
                val size = output.length()
                require(size in 1 until MAX_BYTES) { "视频太大，无法发送，请选择压缩后小于 50MB 的视频" }
                onProgress(100)
                val swap = rotation == 90 || rotation == 270
                PwPreparedVideo(
                    file = output,
                    size = size,
                    durationMillis = durationUs / 1000L,
                    width = if (swap) height else width,
                    height = if (swap) width else height,
                )
            } catch (error: Throwable) {
                runCatching { muxer?.release() }
                output.delete()
                throw error
            } finally {
                extractor.release()
            }
        }

}
