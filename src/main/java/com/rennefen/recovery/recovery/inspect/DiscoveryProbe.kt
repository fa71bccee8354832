/*
 * Classifies an image stream by its leading bytes and pulls width and height from the header,
 * reading no more than a fixed byte budget. `inspect` validates the budget and hands the stream to
 * a one-shot `Scan`. `Scan` first buffers up to 16 bytes as `prefix`, detects a format from them
 * and runs a format probe. The probe re-reads the prefix from offset 0 through `nextByte` before
 * pulling further bytes from the stream. Probes either return a final `ImageInspection` or store
 * `width`/`height` and return null, in which case `dimensions()` builds the result.
 */
package com.rennefen.recovery.recovery.inspect

import com.rennefen.recovery.core.recovery.ImageFormat
import com.rennefen.recovery.core.recovery.ImageInspection
import com.rennefen.recovery.core.recovery.StructureStatus
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/** Reads at most 32 KiB from discovery input and returns only bounded structural metadata. */
object DiscoveryProbe {
    /**
     * Upper bound for any budget and the default when the caller gives none.
     */
    const val BYTE_BUDGET: Long = 32_768L

    @Throws(IOException::class)
    fun inspect(
        input: InputStream,
        budget: Long = BYTE_BUDGET,
        cancelled: () -> Unit = {},
    ): ImageInspection {
        // The lower bound of 32 keeps the initial 16-byte signature read well under the budget, so
        // that loop, which does not catch `Limit`, can never raise it.
        require(budget in 32..BYTE_BUDGET)
        return Scan(input, budget, cancelled).scan()
    }

    /**
     * Thrown by `readByte` once `consumed` reaches the budget and caught only in `scan()`, where
     * it becomes a BudgetLimited result.
     */
    private class Limit : Exception()

    private class Scan(
        private val input: InputStream,
        private val budget: Long,
        private val cancelled: () -> Unit,
    ) {
        /**
         * Bytes actually pulled from the stream, never above `budget`, and reported in every
         * result.
         */
        private var consumed = 0L
        /**
         * Holds the first bytes read, at most 16, so probes can parse the header from offset 0
         * without reading the stream again.
         */
        private var prefix = byteArrayOf()
        private var format = ImageFormat.Unknown
        private var width: Long? = null
        private var height: Long? = null
        /**
         * Logical offset for `nextByte`: indices below `prefix.size` come from the buffer, and
         * once past it this equals `consumed`.
         */
        private var position = 0

        fun scan(): ImageInspection {
            val first = ArrayList<Byte>(16)
            // A stream that ends before 16 bytes leaves a shorter signature rather than failing.
            while (first.size < 16) {
                try {
                    first += readByte().toByte()
                } catch (e: EOFException) {
                    break
                }
            }
            val signature = ByteArray(first.size) { first[it] }
            prefix = signature
            if (signature.isEmpty()) return result(StructureStatus.Empty)
            format = detect(signature)
            try {
                // A null from the probe means the header was read without a final verdict, so
                // `dimensions()` decides the status from the stored width and height.
                probe(signature, first)?.let { return it }
            } catch (e: Limit) {
                return result(StructureStatus.BudgetLimited, "discovery_prefix_budget")
            } catch (e: EOFException) {
                // Any probe that runs out of stream mid-header is reported as a truncated header.
                return result(StructureStatus.Damaged, "truncated_header")
            }
            return dimensions()
        }

        /**
         * The first matching branch wins, and each test checks the signature length before
         * indexing into it.
         */
        private fun detect(s: ByteArray) =
            when {
                s.size >= 8 && s.copyOfRange(0, 8).contentEquals(byteArrayOf()) -> ImageFormat.PNG
                s.size >= 2 && s[0] == 0xff.toByte() && s[1] == 0xd8.toByte() -> ImageFormat.JPEG
                s.size >= 6 && text(s, 0, 6) in listOf("", "") -> ImageFormat.GIF
                s.size >= 12 && text(s, 0, 4) == "RIFF" && text(s, 8, 4) == "" -> ImageFormat.WebP
                s.size >= 2 && text(s, 0, 2) == "" -> ImageFormat.BMP
                s.size >= 4 && text(s, 0, 4) in listOf("", "") -> ImageFormat.TIFF
                s.size >= 12 && text(s, 4, 4) == "ftyp" -> ImageFormat.OtherContainer
                else -> ImageFormat.Unknown
            }

        /**
         * Formats that `detect` never returns fall to the null branch, so such input would be
         * finished by `dimensions()`.
         */
        private fun probe(s: ByteArray, first: List<Byte>): ImageInspection? =
            when (format) {
                ImageFormat.PNG -> probePng()
                ImageFormat.JPEG -> probeJpeg()
                ImageFormat.GIF -> probeGif()
                ImageFormat.WebP -> probeWebp()
                ImageFormat.BMP -> probeBmp()
                ImageFormat.TIFF -> result(StructureStatus.Unsupported, "tiff_header_only")
                ImageFormat.OtherContainer -> probeContainer()
                ImageFormat.Unknown -> probeUnknown(s, first)
                else -> null
            }

        private fun probePng(): ImageInspection? {
            // Reads 29 bytes: 16 come from `prefix` and 13 from the stream, leaving `consumed` at
            // 29.
            val h = takeBytes(29)
            if (u32(h, 8) != 13L || text(h, 12, 4) != "") {
                return result(StructureStatus.Damaged, "")
            }
            // Width and height are big-endian 32-bit values at offsets 16 and 20, accepted only in
            // 1..Int.MAX_VALUE.
            width = u32(h, 16)
            height = u32(h, 20)
            return if (width!! in 1L..Int.MAX_VALUE.toLong() && height!! in 1L..Int.MAX_VALUE.toLong()) {
                null
            } else {
                result(StructureStatus.Damaged, "png_dimensions")
            }
        }

        private fun probeJpeg(): ImageInspection {
            // Steps past the two signature bytes, which are served from `prefix`.
            skipBytes(2)
            var segments = 0
            // Allows at most 128 segments. Because the post-increment compares the old count,
            // exactly 128 iterations run.
            while (segments++ < 128) {
                if (nextByte() != 0xff) return result(StructureStatus.Damaged, "jpeg_marker")
                var marker = nextByte()
                // Repeated 0xff bytes before a marker are skipped as fill.
                while (marker == 0xff) marker = nextByte()
                if (marker == 0xd9 || marker == 0xda) {
                    return result(StructureStatus.SignatureOnly, "jpeg_frame_not_found")
                }
                // This marker is followed by no length field, so the loop moves straight on.
                if (marker == 0x01) continue
                // The big-endian length counts its own two bytes, which is why `length - 2` is
                // skipped below and values under 2 are rejected.
                val length = readWord()
                if (length < 2) return result(StructureStatus.Damaged, "jpeg_segment_length")
                if (marker in listOf(0xc0, 0xc1, 0xc2, 0xc3, 0xc5, 0xc6, 0xc7, 0xc9, 0xca, 0xcb, 0xcd, 0xce, 0xcf)) {
                    if (length < 8) return result(StructureStatus.Damaged, "")
                    return probeSof()
                }
                skipBytes(length - 2L)
            }
            return result(StructureStatus.BudgetLimited, "jpeg_segment_budget")
        }

        /**
         * The byte after the length is skipped. Height comes before width, each as a big-endian
         * 16-bit value.
         */
        private fun probeSof(): ImageInspection {
            nextByte()
            height = readWord().toLong()
            width = readWord().toLong()
            return if (width == 0L || height == 0L) {
                result(StructureStatus.Damaged, "jpeg_dimensions")
            } else {
                result()
            }
        }

        private fun probeGif(): ImageInspection? {
            val h = takeBytes(13)
            // Width and height are little-endian 16-bit values at offsets 6 to 9. A zero value is
            // caught later by `dimensions()`.
            width = (h[6].unsigned() or (h[7].unsigned() shl 8)).toLong()
            height = (h[8].unsigned() or (h[9].unsigned() shl 8)).toLong()
            return null
        }

        private fun probeWebp(): ImageInspection? {
            val h = takeBytes(30)
            // The 4-byte tag at offset 12 selects the layout. If no branch matches, the dimensions
            // stay null and the result is SignatureOnly.
            when (text(h, 12, 4)) {
                "" -> {
                    // Each of these 24-bit little-endian fields stores the size minus one, so
                    // bytes 0x3f 0x00 0x00 give a width of 64.
                    width = ((h[24].toLong() and 0xff) or
                        ((h[25].toLong() and 0xff) shl 8) or
                        ((h[26].toLong() and 0xff) shl 16)) + 1
                    height = ((h[27].toLong() and 0xff) or
                        ((h[28].toLong() and 0xff) shl 8) or
                        ((h[29].toLong() and 0xff) shl 16)) + 1
                }
                "" -> {
                    if (h[20] == 0x2f.toByte()) {
                        // The low 14 bits hold width minus 1 and the next 14 bits hold height
                        // minus 1. For example, bits 0x7C03F give a width of 64 and a height of
                        // 32.
                        val bits = u32(h, 21, littleEndian = true)
                        width = (bits and 0x3fff) + 1
                        height = ((bits ushr 14) and 0x3fff) + 1
                    }
                }
                "" -> {
                    if (h[23] == 0x9d.toByte() && h[24] == 0x01.toByte() && h[25] == 0x2a.toByte()) {
                        // The top two bits of each 16-bit little-endian field are masked off,
                        // leaving 14-bit sizes.
                        width = ((h[26].unsigned() or (h[27].unsigned() shl 8)) and 0x3fff).toLong()
                        height = ((h[28].unsigned() or (h[29].unsigned() shl 8)) and 0x3fff).toLong()
                    }
                }
            }
            return null
        }

        private fun probeBmp(): ImageInspection? {
            val h = takeBytes(26)
            // The little-endian header size at offset 14 picks between 16-bit and 32-bit dimension
            // fields. Any other size leaves the dimensions null.
            val dib = u32(h, 14, littleEndian = true)
            when (dib) {
                12L -> {
                    width = (h[18].unsigned() or (h[19].unsigned() shl 8)).toLong()
                    height = (h[20].unsigned() or (h[21].unsigned() shl 8)).toLong()
                }
                in listOf(40L, 52L, 56L, 108L, 124L) -> {
                    // The width keeps its sign, so a stored 0xFFFFFFFF becomes -1 and is later
                    // reported as invalid_dimensions. The height drops its sign through `abs`.
                    width = u32(h, 18, littleEndian = true).toInt().toLong()
                    height = Math.abs(u32(h, 22, littleEndian = true).toInt().toLong())
                }
            }
            return null
        }

        private fun probeContainer(): ImageInspection {
            // Moves `position` to 8. The box size itself is read directly from `prefix`.
            skipBytes(8)
            var size = u32(prefix, 0)
            var offset = 8L
            // A size of 1 means the real size is a 64-bit value in the next 8 bytes. Only values
            // whose upper 32 bits are zero are accepted.
            if (size == 1L) {
                val large = takeBytes(8)
                if (u32(large, 0) != 0L) return result(StructureStatus.BudgetLimited, "ftyp_size_budget")
                size = u32(large, 4)
                offset = 16
            }
            // The size must cover the header plus at least 8 bytes and be a multiple of 4. For
            // example, 24 passes and 22 fails.
            if (size < offset + 8 || size % 4 != 0L) return result(StructureStatus.Damaged, "ftyp_length")
            val remaining = size - offset
            // At most 4096 payload bytes are read. With size 24 and offset 8, all 16 remaining
            // bytes are read and scanned at indices 0, 8 and 12.
            val toRead = minOf(remaining, 4096L).toInt()
            val payload = takeBytes(toRead)
            for (index in 0 until payload.size step 4) {
                // The word at index 4 is never treated as a brand, and a trailing partial word is
                // ignored.
                if (index == 4 || index + 4 > payload.size) continue
                val brand = text(payload, index, 4)
                // Once an avif or avis brand is seen, AVIF is kept, because the HEIF branch
                // requires the format not to be AVIF yet.
                if (brand in listOf("avif", "avis")) format = ImageFormat.AVIF
                else if (format != ImageFormat.AVIF && brand in listOf("", "", "", "", "", "")) {
                    format = ImageFormat.HEIF
                }
            }
            // The result is BudgetLimited when brands beyond the first 4096 bytes went unscanned.
            val status = if (remaining > 4096) StructureStatus.BudgetLimited else StructureStatus.SignatureOnly
            return result(status, "container_brand_only")
        }

        private fun probeUnknown(
            signature: ByteArray,
            first: List<Byte>,
        ): ImageInspection {
            val trimmed = String(signature, Charsets.UTF_8).trimStart(*charArrayOf())
            // Only text that starts as SVG or XML is read further. Everything else is rejected on
            // the prefix alone.
            if (!trimmed.startsWith("<svg") && !trimmed.startsWith("<?xml")) {
                return result(StructureStatus.Unrecognized, "no_supported_prefix_signature")
            }
            val all = ArrayList(first)
            try {
                // Tops the buffer up to 4096 bytes in total. A budget below that raises `Limit`,
                // which `scan()` reports as discovery_prefix_budget.
                repeat(4096 - signature.size) { all += readByte().toByte() }
            } catch (e: EOFException) {
                // A shorter document is inspected as far as it goes.
            }
            val text = String(ByteArray(all.size) { all[it] }, Charsets.UTF_8)
            // An `<svg` tag followed by whitespace or `>` anywhere in the buffer marks the input
            // as SVG, which is reported as Unsupported.
            return if (Regex("<svg(?:\\s|>)").containsMatchIn(text)) {
                result(StructureStatus.Unsupported, "svg_not_executed").copy(format = ImageFormat.SVG)
            } else if (consumed >= 4096) {
                result(StructureStatus.BudgetLimited, "xml_prefix_only")
            } else {
                result(StructureStatus.Unrecognized, "no_supported_prefix_signature")
            }
        }

        private fun dimensions(): ImageInspection =
            if (width != null && (width!! <= 0 || height!! <= 0)) {
                result(StructureStatus.Damaged, "invalid_dimensions")
            } else {
                result()
            }

        private fun result(
            status: StructureStatus = StructureStatus.SignatureOnly,
            reason: String? = null,
        ) = ImageInspection(format, status, width, height, consumed, reason)

        private fun readByte(): Int {
            if (consumed and 0xff == 0L) cancelled()
            // The budget is checked before reading, so `consumed` can reach the budget but never
            // exceed it.
            if (consumed >= budget) throw Limit()
            val value = input.read()
            if (value < 0) throw EOFException()
            consumed++
            return value
        }

        private fun bytes(count: Int) = ByteArray(count) { readByte().toByte() }

        private fun be16() = (readByte() shl 8) or readByte()

        /** Serves the already read prefix first, then continues from the stream. */
        private fun nextByte(): Int {
            if (position < prefix.size) return prefix[position++].toInt() and 0xff
            return readByte().also { position++ }
        }

        private fun skipBytes(bytes: Long) {
            // Capping the count at `budget + 1` keeps `toInt` in range for long skips. Once past
            // the prefix, that many reads always hit `Limit` before the skip completes.
            repeat(minOf(bytes, budget + 1).toInt()) { nextByte() }
        }

        private fun takeBytes(count: Int): ByteArray =
            ByteArray(count) { nextByte().toByte() }

        private fun readWord() = (nextByte() shl 8) or nextByte()

        private fun u32(s: ByteArray, offset: Int, littleEndian: Boolean = false): Long {
            var value = 0L
            // Assembles four bytes big-endian by default. With `littleEndian` it reads them in
            // reverse, so bytes 0D 00 00 00 give 13.
            repeat(4) { shift -> value = (value shl 8) or (s[offset + if (littleEndian) 3 - shift else shift].toLong() and 0xff) }
            return value
        }

        private fun Byte.unsigned() = toInt() and 0xff

        /**
         * ISO-8859-1 maps each byte to exactly one char, so the result always has `length`
         * characters.
         */
        private fun text(s: ByteArray, offset: Int, length: Int) =
            String(s, offset, length, Charsets.ISO_8859_1)
    }
}
