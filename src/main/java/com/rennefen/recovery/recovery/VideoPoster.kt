/*
 * Builds a poster bitmap from a library video's first sync frame, no larger than pixels on either
 * side. It first refuses items whose stored metadata is not seekable, is marked encrypted, or is
 * too large for older systems. It then opens the recorded source through LocalResource and decodes
 * with MediaMetadataRetriever. The source version is checked against the MediaBytes record before
 * and after decoding, so a file that changes mid-read is rejected.
 */
package com.rennefen.recovery.recovery

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build

import java.io.IOException

object VideoPoster {
    @Throws(IOException::class)
    fun decode(
        context: Context,
        scan: ScanDatabase,
        library: LibraryDatabase,
        id: String,
        pixels: Int,
    ): Bitmap {
        // single() throws unless exactly one item comes back for the id.
        val item = library.items(listOf(id)).single()
        if (!item.seekable) throw IllegalStateException("此来源不可定位，暂不能提取海报；可保存原文件")
        if (item.videoEvidence == "EncryptedVideo") throw IllegalStateException("加密视频不提供解密预览，可保存原文件")
        // Older systems lack the scaled-frame call and decode full size, so a missing width or
        // height counts as Long.MAX_VALUE and is refused; 1920x1080 passes, 2560x1440 throws.
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 &&
            ((item.width ?: Long.MAX_VALUE) > 1920L || (item.height ?: Long.MAX_VALUE) > 1920L)
        ) {
            throw IOException("旧系统海报解码预算不足，可尝试播放或保存原文件")
        }
        val resource = LocalResource(context, scan)
        val recorded = MediaBytes(context, scan, library).record(id)
        // use closes the lease on every exit, including throws and the early return.
        resource.open(recorded.parent).use { lease ->
            if (!lease.version.matches(recorded.version)) {
                throw IllegalStateException("源文件已变化，请重新查找")
            }
            // The FdVideoInput is opened only to probe seekability of the actual descriptor and is
            // closed at once.
            FdVideoInput(lease.fd, lease.version.size).use {
                if (!it.seekable) throw IllegalStateException("此来源不能定位，可保存原文件")
            }
            val retriever = MediaMetadataRetriever()
            val decoded = try {
                retriever.setDataSource(lease.fd.fileDescriptor)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    retriever.getScaledFrameAtTime(
                        0L,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        pixels,
                        pixels,
                    )
                } else {
                    retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                }
            } finally {
                // Releasing in finally frees the retriever even when setDataSource or frame
                // extraction throws.
                retriever.release()
            }
            if (!resource.version(recorded.parent).matches(recorded.version)) {
                throw IllegalStateException("源文件读取期间变化")
            }
            val bitmap = decoded ?: throw IOException("此设备无法生成海报，可尝试播放或保存原文件")
            // Only shrink: the factor never drops below 1.0, so small frames are kept as they are.
            val scale = maxOf(
                bitmap.width.toDouble() / pixels,
                bitmap.height.toDouble() / pixels,
                1.0,
            )
            if (scale == 1.0) return bitmap
            // Example: a 1920x1080 frame with pixels 480 gives scale max(4.0, 2.25, 1.0) = 4.0, so
            // 480x270; maxOf(1, ...) stops very thin frames from reaching zero size.
            val scaled = Bitmap.createScaledBitmap(
                bitmap,
                maxOf(1, (bitmap.width / scale).toInt()),
                maxOf(1, (bitmap.height / scale).toInt()),
                true,
            )
            // createScaledBitmap can hand back the same object, so the source is recycled only
            // when a new bitmap was made.
            if (scaled !== bitmap) bitmap.recycle()
            return scaled
        }
    }
}
