/*
 * Reads a stream far enough to tell JPEG, PNG, GIF, WebP or BMP from its first two bytes, then
 * follows that format's own length fields to the image's final byte, picking up width and height
 * where the format gives them. inspect checks the budget and runs a fresh Walk. Each format parser
 * in Walk reads only through readByte and skip, which share one buffer and the consumed counter
 * that every result reports. Running out of budget raises Limit and end of stream raises
 * EOFException, and walk turns both into results; any other exception, including one thrown by
 * cancelled, leaves inspect.
 */
package com.rennefen.recovery.recovery.inspect

import com.rennefen.recovery.core.recovery.ImageFormat
import com.rennefen.recovery.core.recovery.ImageInspection
import com.rennefen.recovery.core.recovery.StructureStatus
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/**
 * Walks a whole JPEG, PNG, GIF, WebP or BMP image from its first byte to its last, so that
 * bytesRead of a BasicStructure result is the image's exact length. Reads at most [budget] bytes
 * (64 MiB by default); an image longer than that ends as BudgetLimited, a cut-off one as Damaged.
 */
internal object ImageProbe {
    /**
     * Both the default budget and its upper bound: 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    const val BYTE_BUDGET: Long = 64L * 1024 * 1024

    /**
     * Read failures from input other than EOFException pass out of inspect; the annotation
     * declares them for Java callers.
     */
    @Throws(IOException::class)
    fun inspect(
        input: InputStream,
        budget: Long = BYTE_BUDGET,
        cancelled: () -> Unit = {},
    ): ImageInspection {
        // A budget outside 32 to BYTE_BUDGET, both inclusive, throws IllegalArgumentException
        // before any byte is read.
        require(budget in 32..BYTE_BUDGET)
        // A new Walk per call keeps cursor, format and dimensions from carrying over between
        // inspections.
        return Walk(input, budget, cancelled).walk()
    }

    /**
     * Thrown only by fill when the budget is used up, and caught only in walk.
     */
    private class Limit : Exception()

    private class Walk(
        private val input: InputStream,
        private val budget: Long,
        private val cancelled: () -> Unit,
    ) {
        /**
         * Bytes handed to the parsers. Whenever fill runs, this equals the bytes taken from input,
         * since every buffered byte has been used by then.
         */
        private var consumed = 0L
        /**
         * Stays Unknown until a signature is confirmed; a RIFF stream becomes WebP only after its
         * form tag matches.
         */
        private var format = ImageFormat.Unknown
        /**
         * Null until a parser reads a size; jpeg also uses a null width to mean no frame header
         * seen yet.
         */
        private var width: Long? = null
        private var height: Long? = null

        fun walk(): ImageInspection = try {
            val first = readByte()
            val second = readByte()
            when {
                first == 0xff && second == 0xd8 -> { format = ImageFormat.JPEG; jpeg() }
                first == 0x89 && second == 0x50 -> { format = ImageFormat.PNG; png() }
                first == 0x47 && second == 0x49 -> { format = ImageFormat.GIF; gif() }
                first == 0x52 && second == 0x49 -> webp()
                first == 0x42 && second == 0x4d -> { format = ImageFormat.BMP; bmp() }
                else -> result(StructureStatus.Unrecognized, "no_supported_signature")
            }
        } catch (e: Limit) {
            // Budget exhaustion at any depth keeps whatever format and size were already read.
            result(StructureStatus.BudgetLimited, "image_budget")
        } catch (e: EOFException) {
            // Only an empty stream has consumed 0; a stream cut off after, say, 10 bytes is
            // Damaged with 10 reported.
            if (consumed == 0L) result(StructureStatus.Empty) else result(StructureStatus.Damaged, "truncated_image")
        }

        // Segments up to the first scan, then the entropy-coded data (stuffed 0xff00 bytes and
        // restart markers skipped) and any later segments and scans, up to the end-of-image marker.
        private fun jpeg(): ImageInspection {
            // True after a start-of-scan segment: bytes other than 0xff are then entropy data,
            // taken one at a time.
            var inScan = false
            while (true) {
                if (readByte() != 0xff) {
                    if (inScan) continue
                    return result(StructureStatus.Damaged, "jpeg_marker")
                }
                var marker = readByte()
                // Extra 0xff fill bytes before a marker are dropped, so 0xff 0xff 0xd9 reads as
                // marker 0xd9.
                while (marker == 0xff) marker = readByte()
                when {
                    // Inside a scan, 0xff 0x00 is an escaped data byte rather than a marker.
                    marker == 0x00 && inScan -> continue
                    // Restart markers have no length and are valid only inside scan data; inScan
                    // stays true after them.
                    marker in 0xd0..0xd7 -> { if (!inScan) return result(StructureStatus.Damaged, "jpeg_restart"); continue }
                    marker == 0x01 -> continue
                    // End of image succeeds only if a frame header set width; consumed then equals
                    // the file length.
                    marker == 0xd9 -> return if (width == null) result(StructureStatus.Damaged, "jpeg_frame_not_found") else dimensions()
                    marker == 0xd8 || marker == 0x00 -> return result(StructureStatus.Damaged, "jpeg_marker")
                }
                // Big-endian segment length, which counts its own two bytes; hence length - 2 is
                // left to skip.
                val length = word()
                if (length < 2) return result(StructureStatus.Damaged, "jpeg_segment_length")
                // Only the first frame header from this list sets the size; later ones are skipped
                // like any other segment.
                if (marker in listOf(0xc0, 0xc1, 0xc2, 0xc3, 0xc5, 0xc6, 0xc7, 0xc9, 0xca, 0xcb, 0xcd, 0xce, 0xcf) && width == null) {
                    if (length < 8) return result(StructureStatus.Damaged, "jpeg_frame_length")
                    readByte()
                    height = word().toLong()
                    width = word().toLong()
                    // Seven bytes are already taken (2 length, 1 precision, 2 height, 2 width), so
                    // a length of 17 leaves 10 to skip.
                    skip(length - 7L)
                } else skip(length - 2L)
                // Entropy-coded data follows a scan header until the next real marker.
                inScan = marker == 0xda
            }
        }

        // Chunks (length, type, data, CRC) from the header chunk to the end chunk.
        private fun png(): ImageInspection {
            // The last six signature bytes. The first two were matched in walk, so a mismatch here
            // is Damaged rather than Unrecognized.
            val signature = intArrayOf(0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a)
            for (expected in signature) if (readByte() != expected) return result(StructureStatus.Damaged, "png_signature")
            var index = 0
            while (true) {
                val length = u32()
                val type = u32()
                // Lengths above Int.MAX_VALUE are rejected, although u32 can return up to
                // 4,294,967,295.
                if (length > Int.MAX_VALUE) return result(StructureStatus.Damaged, "png_chunk_length")
                // Every type byte must be an ASCII letter.
                if ((0..3).any { shift -> ((type ushr (shift * 8)) and 0xff).toInt().toChar().let { !it.isLetter() || it.code > 0x7f } }) {
                    return result(StructureStatus.Damaged, "png_chunk_type")
                }
                if (index == 0) {
                    // The first chunk must be the header type with exactly 13 data bytes.
                    if (type != 0x49484452L || length != 13L) return result(StructureStatus.Damaged, "png_header")
                    width = u32()
                    height = u32()
                    // Width and height took 8 of the 13 bytes; the other 5 are skipped.
                    skip(length - 8L)
                } else skip(length)
                skip(4)
                // The end chunk stops the walk only after its 4-byte CRC, which is skipped
                // unchecked, so the count ends on the last byte.
                if (type == 0x49454e44L) return dimensions()
                index++
            }
        }

        // Header, logical screen, optional global colour table, then extension and image blocks
        // up to the trailer byte.
        private fun gif(): ImageInspection {
            // The rest of the six-byte header is taken without checking.
            readByte(); readByte(); readByte(); readByte()
            width = le16().toLong()
            height = le16().toLong()
            val flags = readByte()
            // Skips the background colour index and aspect ratio bytes.
            skip(2)
            // A colour table has 3 × 2^(n+1) bytes for size bits n; flags 0xf7 give n = 7 and 3
            // shl 8 = 768 bytes.
            if (flags and 0x80 != 0) skip(3L shl ((flags and 7) + 1))
            while (true) {
                when (readByte()) {
                    0x3b -> return dimensions()
                    0x21 -> { readByte(); subBlocks() }
                    0x2c -> {
                        // Image position and size, four 16-bit fields; the reported size stays the
                        // logical screen's.
                        skip(8)
                        val local = readByte()
                        if (local and 0x80 != 0) skip(3L shl ((local and 7) + 1))
                        readByte()
                        subBlocks()
                    }
                    else -> return result(StructureStatus.Damaged, "gif_block")
                }
            }
        }

        /**
         * Skips length-prefixed sub-blocks of 1 to 255 bytes until a zero length byte ends the
         * chain.
         */
        private fun subBlocks() {
            while (true) {
                val size = readByte()
                if (size == 0) return
                skip(size.toLong())
            }
        }

        // A RIFF file: the size field after the first four bytes covers everything after it.
        private fun webp(): ImageInspection {
            // Only two RIFF bytes were matched in walk, so a mismatch here is still Unrecognized.
            if (readByte() != 0x46 || readByte() != 0x46) return result(StructureStatus.Unrecognized, "no_supported_signature")
            // Little-endian RIFF size, which counts the 4-byte form tag and everything after it.
            val size = le32()
            if (readByte() != 0x57 || readByte() != 0x45 || readByte() != 0x42 || readByte() != 0x50) {
                return result(StructureStatus.Unrecognized, "riff_not_image")
            }
            format = ImageFormat.WebP
            if (size < 12) return result(StructureStatus.Damaged, "webp_length")
            // The tag's 4 bytes are already counted, so size 1000 skips 996 and consumed ends at 8
            // + 1000 = 1008; width stays null, so dimensions makes no size check.
            skip(size - 4L)
            return dimensions()
        }

        // The file header records the whole file's size.
        private fun bmp(): ImageInspection {
            val size = le32()
            skip(8)
            // DIB header size; 18 bytes have been taken at this point.
            val dib = le32()
            // 14 + dib > size would put the DIB header past the file's end.
            if (size < 26 || dib < 12 || 14 + dib > size) return result(StructureStatus.Damaged, "bmp_length")
            // A 12-byte header holds 16-bit width and height, leaving consumed at 22.
            if (dib == 12L) {
                width = le16().toLong()
                height = le16().toLong()
                skip(size - 22L)
            } else {
                // toInt keeps the sign of the 32-bit value, so a negative width reaches dimensions
                // and is reported Damaged.
                width = le32().toInt().toLong()
                // The conversion to Long comes before abs, so Int.MIN_VALUE gives 2,147,483,648
                // rather than staying negative.
                height = Math.abs(le32().toInt().toLong())
                skip(size - 26L)
            }
            return dimensions()
        }

        /**
         * height!! holds because every parser that sets width also sets height.
         */
        private fun dimensions(): ImageInspection =
            if (width != null && (width!! <= 0 || height!! <= 0)) result(StructureStatus.Damaged, "invalid_dimensions")
            else result(StructureStatus.BasicStructure)

        private fun result(status: StructureStatus, reason: String? = null) =
            ImageInspection(format, status, width, height, consumed, reason)

        // Bytes are pulled in blocks, never past the budget; consumed counts only the bytes the walk
        // has taken from the block.
        private val buffer = ByteArray(8192)
        private var filled = 0
        private var position = 0

        private fun fill() {
            // Checked before reading, so a walk that needs budget + 1 bytes throws Limit.
            if (consumed >= budget) throw Limit()
            cancelled()
            // The request is capped by the remaining budget: with budget 100 and consumed 96, at
            // most 4 bytes are asked for.
            val read = input.read(buffer, 0, minOf(budget - consumed, buffer.size.toLong()).toInt())
            if (read < 0) throw EOFException()
            filled = read
            position = 0
        }

        private fun readByte(): Int {
            // A loop, because read may return 0 bytes.
            while (position >= filled) fill()
            consumed++
            return buffer[position++].toInt() and 0xff
        }

        /**
         * Advances over buffered bytes without copying and refills as needed; a count of 0 or less
         * does nothing.
         */
        private fun skip(count: Long) {
            var left = count
            while (left > 0) {
                if (position >= filled) fill()
                val taken = minOf(left, (filled - position).toLong()).toInt()
                position += taken
                consumed += taken
                left -= taken
            }
        }

        /**
         * Big-endian 16-bit value; the left operand is read first, so bytes 0x01 0x02 give 258.
         */
        private fun word() = (readByte() shl 8) or readByte()

        private fun le16() = readByte() or (readByte() shl 8)

        /**
         * Big-endian unsigned 32-bit value held in a Long, so it never turns negative.
         */
        private fun u32(): Long = (word().toLong() shl 16) or word().toLong()

        private fun le32(): Long = le16().toLong() or (le16().toLong() shl 16)
    }
}
