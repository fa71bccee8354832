/*
 * Extracts the EXIF original capture date and its time-zone offset string from a JPEG's APP1
 * segment or from a file that starts with a TIFF header. All reads use random access and share one
 * 64 KiB read limit. The JPEG path walks segment markers to find the Exif payload. Both paths then
 * parse the TIFF header and the first IFD, and follow its Exif pointer into a second IFD. Tag
 * values found there are stored in shared locals, which the last step passes to
 * MediaDates.capture. Any failed require or read error ends in null.
 */
package com.rennefen.recovery.recovery.inspect

import com.rennefen.recovery.recovery.MediaDates

internal object PhotoDateProbe {
    data class Capture(
        val epoch: Long?,
        val raw: String,
        val offset: String?,
    )

    fun inspect(input: VideoInput): Capture? {
        /**
         * Parsing jumps to arbitrary offsets, so non-seekable input is rejected.
         */
        if (!input.seekable) return null
        var consumed = 0
        var raw: String? = null
        var offset: String? = null
        fun bytes(offset: Long, count: Int): ByteArray {
            // Every read counts toward one 64 KiB total for the whole inspection; going over it
            // throws, and the outer catch turns that into null.
            require(count >= 0 && count <= 64 * 1024 && consumed <= 64 * 1024 - count)
            val result = ByteArray(count)
            var read = 0
            while (read < result.size) {
                val value = input.readAt(offset + read, result, read, result.size - read)
                // A read that returns zero or less means the data ended early; this also aborts
                // through the catch.
                require(value > 0)
                read += value
                consumed += value
            }
            return result
        }
        fun number(bytes: ByteArray, little: Boolean, offset: Int, size: Int): Long {
            require(offset >= 0 && offset <= bytes.size - size && size in 1..4)
            var value = 0L
            // Bytes are combined most significant first, and little-endian input is walked in
            // reverse: bytes 2A 00 read as little-endian give 0x00, then 0x2A, which is 42.
            repeat(size) { value = value * 256 + (bytes[if (little) offset + size - 1 - it else offset + it].toLong() and 255) }
            return value
        }
        fun ifd(bytes: ByteArray, little: Boolean, start: Int): Int? {
            val count = number(bytes, little, start, 2).toInt()
            // Each entry is 12 bytes after a 2-byte count; the cap and the bounds check stop a
            // corrupt count from reading past the buffer.
            require(count <= 512 && start + 2 + count * 12 <= bytes.size)
            var nestedOffset: Int? = null
            repeat(count) { index ->
                val entry = start + 2 + index * 12
                val tag = number(bytes, little, entry, 2).toInt()
                val type = number(bytes, little, entry + 2, 2).toInt()
                val size = number(bytes, little, entry + 4, 4).toInt()
                val value = entry + 8
                // A single LONG under tag 0x8769 is the Exif sub-IFD pointer, which is returned
                // for the caller to follow.
                if (tag == 0x8769 && type == 4 && size == 1)
                    nestedOffset = number(bytes, little, value, 4).toInt()
                // 0x9003 holds the original date and time and 0x9011 its offset, both ASCII; the
                // count includes a trailing NUL, which is trimmed along with spaces.
                if (tag in listOf(0x9003, 0x9011) && type == 2 && size in 2..64) {
                    // Strings longer than four bytes are stored at an offset instead of inline.
                    val textOffset = if (size <= 4) value else number(bytes, little, value, 4).toInt()
                    require(textOffset >= 0 && textOffset <= bytes.size - size)
                    val text = String(bytes, textOffset, size, Charsets.US_ASCII).trimEnd('\u0000', ' ')
                    // An offset made only of spaces and colons carries no value and is dropped.
                    if (tag == 0x9003) raw = text else offset = text.takeUnless { it.all { char -> char == ' ' || char == ':' } }
                }
            }
            return nestedOffset
        }
        return try {
            val start = bytes(0, 4)
            val bytes = if (start[0] == 0xFF.toByte() && start[1] == 0xD8.toByte()) {
                var offset = 2L
                var exif: ByteArray? = null
                // At most 128 segments are examined; once exif is set, the remaining iterations do
                // nothing.
                repeat(128) {
                    if (exif == null) {
                        val marker = bytes(offset, 2)
                        // A non-marker byte, start of scan or end of image before an Exif APP1
                        // segment ends the search with null.
                        if (marker[0] != 0xFF.toByte() ||
                            marker[1] == 0xDA.toByte() || marker[1] == 0xD9.toByte()
                        ) return null
                        val lengthBytes = bytes(offset + 2, 2)
                        val length = ((lengthBytes[0].toInt() and 255) * 256) +
                            (lengthBytes[1].toInt() and 255)
                        // The length field counts its own two bytes, so the payload is length - 2
                        // and the next marker is 2 + length bytes on.
                        require(length >= 2)
                        if (marker[1] == 0xE1.toByte()) {
                            val payload = bytes(offset + 4, length - 2)
                            // Stripping the 6-byte prefix puts the TIFF header at index 0, which
                            // IFD offsets count from; 14 is that prefix plus the 8-byte header.
                            if (payload.size >= 14 && String(payload, 0, 6, Charsets.ISO_8859_1) == "Exif\u0000\u0000")
                                exif = payload.copyOfRange(6, payload.size)
                        }
                        offset += 2 + length
                    }
                }
                exif ?: return null
            } else {
                if (!(start[0] == 'I'.code.toByte() && start[1] == 'I'.code.toByte()) &&
                    !(start[0] == 'M'.code.toByte() && start[1] == 'M'.code.toByte())
                ) return null
                // With 4 bytes already read, 65,532 more reaches exactly the 64 KiB limit; an
                // unknown size falls back to that cap.
                val size = input.size ?: 65_532L
                bytes(0, minOf(size, 65_532L).toInt())
            }
            val little = bytes[0] == 'I'.code.toByte() && bytes[1] == 'I'.code.toByte()
            val big = bytes[0] == 'M'.code.toByte() && bytes[1] == 'M'.code.toByte()
            require(little || big)
            // 42 is the TIFF marker that follows the byte-order mark.
            require(number(bytes, little, 2, 2) == 42L)
            // IFD0 sits at the offset in header bytes 4-7; its sub-IFD is parsed with the same
            // routine, so a date found there overwrites one from IFD0.
            ifd(bytes, little, number(bytes, little, 4, 4).toInt())?.let { ifd(bytes, little, it) }
            // Without a date string there is no Capture; an offset alone is not enough.
            raw?.let { Capture(MediaDates.capture(it, offset), it, offset) }
        } catch (e: Exception) { null }
    }
}
