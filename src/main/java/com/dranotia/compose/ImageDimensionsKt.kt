/*
 * Reads an image's pixel size from the first bytes of its encoded data. Small big- and
 * little-endian readers mask each byte to 0..255 so sign extension never leaks into the result.
 * Each format branch checks a minimum length and magic bytes, then reads fixed offsets. JPEG
 * instead walks marker segments until a frame header appears.
 */
package com.dranotia.compose

private fun ByteArray.byteAt(index: Int): Int = this[index].toInt() and 0xff

private fun ByteArray.be32(index: Int): Int =
    (byteAt(index) shl 24) or (byteAt(index + 1) shl 16) or (byteAt(index + 2) shl 8) or byteAt(index + 3)

private fun ByteArray.le16(index: Int): Int =
    byteAt(index) or (byteAt(index + 1) shl 8)

private fun ByteArray.le24(index: Int): Int = le16(index) or (byteAt(index + 2) shl 16)

// Reads width and height from the header of a PNG, GIF, WebP or JPEG image.
internal fun supportImageDimensions(data: ByteArray): Pair<Int, Int>? {
    val ascii: (Int, Int) -> String = { start, length -> data.copyOfRange(start, start + length).decodeToString() }
    when {
        // PNG keeps the IHDR width and height as big-endian 32-bit values at bytes 16 and 20.
        data.size >= 24 && data[0] == 0x89.toByte() && ascii(1, 3) == "PNG" -> return data.be32(16) to data.be32(20)
        data.size >= 10 && ascii(0, 3) == "GIF" -> return data.le16(6) to data.le16(8)
        data.size >= 30 && ascii(0, 4) == "RIFF" && ascii(8, 4) == "WEBP" -> when (ascii(12, 4)) {
            "VP8X" -> return (1 + data.le24(24)) to (1 + data.le24(27))
            "VP8L" -> return (1 + data.byteAt(21) + ((data.byteAt(22) and 63) shl 8)) to
                (1 + (data.byteAt(22) shr 6) + (data.byteAt(23) shl 2) + ((data.byteAt(24) and 15) shl 10))
            "VP8 " -> return (data.le16(26) and 0x3fff) to (data.le16(28) and 0x3fff)
        }
        data.size >= 4 && data[0] == 0xff.toByte() && data[1] == 0xd8.toByte() -> {
            var index = 2
            // Start-of-frame markers that carry the image size.
            val starts = listOf(0xc0, 0xc1, 0xc2, 0xc3, 0xc5, 0xc6, 0xc7, 0xc9, 0xca, 0xcb, 0xcd, 0xce, 0xcf)
            while (index + 4 <= data.size) {
                if (data[index] != 0xff.toByte()) return null
                while (index < data.size && data[index] == 0xff.toByte()) index++
                if (index >= data.size) return null
                val marker = data.byteAt(index++)
                // End of image, or start of scan before any frame header, means no size can be
                // found.
                if (marker == 0xd9 || marker == 0xda) return null
                // These markers have no length field, so the walk moves straight on to the next
                // marker.
                if (marker == 0x01 || marker in 0xd0..0xd7) continue
                if (index + 2 > data.size) return null
                // The length counts its own two bytes, so index + length lands on the next marker.
                val length = (data.byteAt(index) shl 8) or data.byteAt(index + 1)
                if (length < 2 || index + length > data.size) return null
                if (marker in starts && length >= 7) {
                    // After the length come precision at +2, height at +3 and width at +5, so the
                    // pair is returned width first.
                    return ((data.byteAt(index + 5) shl 8) or data.byteAt(index + 6)) to
                        ((data.byteAt(index + 3) shl 8) or data.byteAt(index + 4))
                }
                index += length
            }
        }
    }
    return null
}
