/*
 * Turns a picture at a content URI into a JPEG of at most MAX_BYTES for the visitor to send.
 * prepare runs on the IO dispatcher and holds a one-permit semaphore for the whole job, so decodes
 * run one at a time. It opens the URI three times through openLimited: first to read bounds only,
 * then to decode with a power-of-two sample size, then to read EXIF orientation. The decoded
 * bitmap is oriented and flattened onto white if it has alpha. It is then re-encoded at falling
 * quality, shrinking by a quarter each round until it fits.
 */
package com.dranotia.visitor

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** 访客端发图前的压缩：读取尺寸 → 采样解码 → EXIF 旋转/翻转 → 透明合成白底 → 降质/缩小直到 ≤2 MiB。 */
object PwImageCompressor {
    const val MAX_BYTES = 2 * 1024 * 1024
    const val MAX_DIMENSION = 2048
    private const val MAX_INPUT_BYTES = 64L * 1024 * 1024

    /** 同一时刻只解码一张图。 */
    private val decoder = Semaphore(1)

    /**
     * 把一张可能超大的用户图片压成 ≤MAX_BYTES 的 JPEG。调用方协程取消时，
     * 图片 I/O 与 Bitmap 操作会尽快停止。
     */
    suspend fun prepare(resolver: ContentResolver, uri: Uri): PwPreparedImage =
        withContext(Dispatchers.IO) {
            // The permit is released in the outer finally, so a failed require or check, or a
            // cancellation, still frees it for the next caller.
            decoder.acquire()
            try {
                currentCoroutineContext().ensureActive()
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                openLimited(resolver, uri).use { BitmapFactory.decodeStream(it, null, bounds) }
                // After a bounds-only decode, outWidth and outHeight stay non-positive when the
                // stream is not a readable image, so those are rejected here along with sides over
                // 65535 or more than 200 million pixels.
                require(
                    bounds.outWidth > 0 &&
                        bounds.outHeight > 0 &&
                        bounds.outWidth <= 65535 &&
                        bounds.outHeight <= 65535 &&
                        bounds.outWidth.toLong() * bounds.outHeight <= 200_000_000L
                ) { "图片尺寸无效或过大" }

                var sample = 1
                // Ceiling division gives the side length after sampling; a 5000-pixel side gives
                // 5000 at 1, 2500 at 2 and 1250 at 4, so sample ends at 4.
                while ((max(bounds.outWidth, bounds.outHeight) + sample - 1) / sample > MAX_DIMENSION) {
                    sample *= 2
                }
                val decodedOptions = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                var bitmap = openLimited(resolver, uri).use {
                    BitmapFactory.decodeStream(it, null, decodedOptions)
                } ?: error("图片读取失败")
                try {
                    currentCoroutineContext().ensureActive()

                    // 方向必须在压缩前修正；不要信任 EXIF 里的 pixel dimensions，解码结果才是最终真值。
                    val orientation = openLimited(resolver, uri).use { ExifInterface(it) }
                    // postScale comes before postRotate, so the horizontal mirror is applied
                    // before the rotation.
                    val matrix = Matrix()
                    if (orientation.isFlipped) {
                        matrix.postScale(-1f, 1f)
                    }
                    val rotation = orientation.rotationDegrees
                    if (rotation != 0) {
                        matrix.postRotate(rotation.toFloat())
                    }
                    if (!matrix.isIdentity) {
                        val transformed = Bitmap.createBitmap(
                            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                        )
                        // createBitmap can hand back the source itself, and recycling it then
                        // would destroy the result.
                        if (transformed !== bitmap) {
                            bitmap.recycle()
                            bitmap = transformed
                        }
                    }

                    // JPEG stores no alpha, so transparent pixels are drawn over white instead of
                    // being left to the encoder.
                    if (bitmap.hasAlpha()) {
                        val flattened = Bitmap.createBitmap(
                            bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(flattened)
                        canvas.drawColor(Color.WHITE)
                        canvas.drawBitmap(bitmap, 0f, 0f, null)
                        bitmap.recycle()
                        bitmap = flattened
                    }

                    val prepared: PwPreparedImage
                    outer@ while (true) {
                        // Each size tries three qualities before shrinking, and the first encoding
                        // within MAX_BYTES is kept.
                        for (quality in intArrayOf(85, 75, 65)) {
                            currentCoroutineContext().ensureActive()
                            val stream = ByteArrayOutputStream()
                            check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)) { "图片压缩失败" }
                            if (stream.size() <= MAX_BYTES) {
                                prepared = PwPreparedImage(stream.toByteArray(), bitmap.width, bitmap.height)
                                break@outer
                            }
                        }
                        // Shrinking stops once the longer side is 256 or less; a 2048 side goes
                        // 1536, 1152, 864, 648, 486, 364, 273, 204, and at 204 this check throws.
                        check(max(bitmap.width, bitmap.height) > 256) { "图片压缩后仍过大，请重新选择" }
                        val smaller = Bitmap.createScaledBitmap(
                            bitmap,
                            max(1, bitmap.width * 3 / 4),
                            max(1, bitmap.height * 3 / 4),
                            true
                        )
                        bitmap.recycle()
                        bitmap = smaller
                    }
                    prepared
                } finally {
                    // Recycles whichever bitmap is current on every exit, including success, since
                    // prepared keeps only the encoded bytes.
                    bitmap.recycle()
                }
            } finally {
                decoder.release()
            }
        }

    private fun openLimited(resolver: ContentResolver, uri: Uri): InputStream =
        LimitedInput(
            resolver.openInputStream(uri) ?: error("图片读取失败")
        )

    /**
     * Counts bytes as they are read or skipped and throws once more than MAX_INPUT_BYTES have
     * passed, so no single open reads past that limit.
     */
    private class LimitedInput(source: InputStream) : FilterInputStream(source) {
        private var consumed = 0L

        private fun record(count: Long) {
            // A count of -1 at end of stream is not added.
            if (count > 0) consumed += count
            if (consumed > MAX_INPUT_BYTES) {
                throw IllegalStateException("原始图片文件过大，请选择小于 64 MiB 的图片")
            }
        }

        override fun read(): Int = super.read().also { value ->
            if (value >= 0) record(1)
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            super.read(buffer, offset, length).also { record(it.toLong()) }

        override fun skip(count: Long): Long = super.skip(count).also(::record)
    }
}
