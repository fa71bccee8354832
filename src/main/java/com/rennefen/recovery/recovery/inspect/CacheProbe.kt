/*
 * Scans a file for image data within a byte budget, reports each framed image through a callback,
 * and returns a checkpoint from which a later call can resume. By default it moves one byte at a
 * time, checking for JPEG, PNG, GIF, WebP and BMP signatures through a 64 KiB buffered window, and
 * hands each match to ImageProbe.inspect through a counting stream. A fully framed image moves the
 * offset past it; otherwise the scan steps one byte on. In fixed-record mode it instead steps
 * through 10,000-byte records and inspects only flagged JPEG payloads. Window loads, record
 * headers and stream reads all add to one shared bytesRead counter, which the loop checks against
 * the budget.
 */
package com.rennefen.recovery.recovery.inspect

import com.rennefen.recovery.core.recovery.ImageFormat
import com.rennefen.recovery.core.recovery.StructureStatus
import java.io.InputStream
import java.io.RandomAccessFile

internal object CacheProbe {
    fun scan(
        file: RandomAccessFile,
        start: Long = 0,
        budget: Long = 64L * 1024 * 1024,
        miniThumbV4: Boolean = false,
        cancelled: () -> Unit = {},
        found: (EmbeddedImage) -> Unit,
    ): CacheCheckpoint {
        // The budget must allow at least one minimal inspection of 32 bytes, the same floor
        // checked before each probe.
        require(start >= 0 && budget >= 32)
        val length = file.length()
        var bytesRead = 0L
        val bytes = ByteArray(64 * 1024 + 8)
        // A start of -1 with length 0 makes the first byteAt call miss and load a window.
        var windowStart = -1L
        var windowLength = 0
        // Set when a window load returns no bytes, which happens once the budget is spent.
        var exhausted = false
        // Reads through a buffered window; bytes loaded into the window count against the budget.
        fun byteAt(offset: Long): Int {
            if (offset >= length) return -1
            if (offset !in windowStart until windowStart + windowLength) {
                cancelled()
                file.seek(offset)
                // The read length is capped by the buffer size, the bytes left in the file and the
                // budget left; once the budget is spent the cap is 0, so read returns 0 and
                // exhausted is set.
                windowLength = file.read(bytes, 0, minOf(bytes.size.toLong(), length - offset, budget - bytesRead)
                    .coerceAtLeast(0).toInt())
                windowStart = offset
                if (windowLength <= 0) { exhausted = true; return -1 }
                bytesRead += windowLength
            }
            return bytes[(offset - windowStart).toInt()].toInt() and 255
        }
        var offset = start
        // Bytes already in the loaded window are paid for, so scanning continues through them
        // after the budget is spent.
        while (offset < length && (bytesRead < budget || offset in windowStart until windowStart + windowLength)) {
            if (offset % 65_536L == 0L) cancelled()
            if (miniThumbV4) {
                // Fixed 10,000-byte records: 1-byte flag, 8-byte field, 4-byte length, then the image data.
                require(offset % 10_000L == 0L)
                val remaining = length - offset
                // Fewer than 13 bytes cannot hold a header, so the scan reports completion at the
                // file end.
                if (remaining < 13) return CacheCheckpoint(length, bytesRead, true, false)
                // Breaking leaves the offset on this record, so the checkpoint lets a later call
                // resume here.
                if (budget - bytesRead < 13) break
                file.seek(offset)
                val type = file.readUnsignedByte()
                file.readLong()
                val size = file.readInt()
                bytesRead += 13
                // 9,987 is the 10,000-byte record minus its 13-byte header; the payload must also
                // fit in what is left of the file.
                if (type == 1 && size in 4..9_987 && size.toLong() <= remaining - 13) {
                    // The header bytes are already counted, but the offset stays on this record,
                    // so a later call rereads it.
                    if (size > budget - bytesRead) break
                    val dataOffset = offset + 13
                    file.seek(dataOffset)
                    var left = size.toLong()
                    // This view reports end of stream after size bytes, so inspection cannot run
                    // into the next record.
                    val view = object : InputStream() { override fun read(): Int {
                        if (left == 0L) return -1
                        val value = file.read()
                        if (value >= 0) { left--; bytesRead++ }
                        return value
                    }
                    override fun read(buffer: ByteArray, position: Int, count: Int): Int {
                        if (left == 0L) return -1
                        val read = file.read(buffer, position, minOf(count.toLong(), left).toInt())
                        if (read > 0) { left -= read; bytesRead += read }
                        return read
                    } }
                    val inspection = ImageProbe.inspect(view, cancelled = cancelled)
                    // A match requires a confirmed JPEG structure that ends exactly at the
                    // record's stated length.
                    if (inspection.format == ImageFormat.JPEG &&
                        inspection.structure == StructureStatus.BasicStructure &&
                        inspection.bytesRead == size.toLong()
                    ) found(EmbeddedImage(dataOffset, size.toLong(), inspection, "AOSP MiniThumbFile v4 fixed record"))
                }
                offset += 10_000
                continue
            }
            val magic = byteAt(offset)
            if (magic < 0) break
            // Signatures are FF D8 for JPEG, 89 'PNG', 'GIF', 'RIFF' with 'WEBP' at +8, and 'BM'
            // for BMP; byteAt returns -1 past the file end, so those comparisons fail.
            val jpeg = magic == 255 && byteAt(offset + 1) == 216
            val png = magic == 137 && byteAt(offset + 1) == 80 && byteAt(offset + 2) == 78 && byteAt(offset + 3) == 71
            val gif = magic == 71 && byteAt(offset + 1) == 73 && byteAt(offset + 2) == 70
            val webp = magic == 82 && byteAt(offset + 1) == 73 && byteAt(offset + 2) == 70 &&
                byteAt(offset + 3) == 70 && byteAt(offset + 8) == 87 && byteAt(offset + 9) == 69 &&
                byteAt(offset + 10) == 66 && byteAt(offset + 11) == 80
            val bmp = magic == 66 && byteAt(offset + 1) == 77
            // A lookahead may have reached the spent budget, making the flags unreliable, so the
            // scan stops rather than skip a possible image.
            if (exhausted) break
            if (jpeg || png || gif || webp || bmp) {
                val inspectionBudget = minOf(ImageProbe.BYTE_BUDGET, budget - bytesRead)
                // Stopping here returns this offset with budgetLimited set, so a later call
                // retries the image.
                if (inspectionBudget < 32) break
                file.seek(offset)
                // This view is not bounded; ImageProbe receives the byte limit, and every byte it
                // pulls is added to bytesRead.
                val view = object : InputStream() {
                    override fun read(): Int {
                        val value = file.read()
                        if (value >= 0) bytesRead++
                        return value
                    }

                    override fun read(buffer: ByteArray, position: Int, count: Int): Int {
                        val read = file.read(buffer, position, count)
                        if (read > 0) bytesRead += read
                        return read
                    }
                }
                val inspection = ImageProbe.inspect(view, inspectionBudget, cancelled)
                // Returning this offset makes the next call restart the same image instead of
                // skipping it, unless this call already started there.
                if (inspection.structure == StructureStatus.BudgetLimited && offset != start)
                    return CacheCheckpoint(offset, bytesRead, false, true)
                // A budget-limited image at start falls through to the one-byte step, so repeated
                // calls from the same checkpoint still make progress.
                if (inspection.structure == StructureStatus.BasicStructure && inspection.imageCandidate) {
                    // An image that starts at 0 and spans the whole file is the file itself, so it
                    // is not reported but is still skipped over.
                    if (offset != 0L || inspection.bytesRead != length) found(
                        EmbeddedImage(offset, inspection.bytesRead, inspection,
                            "Embedded image framing; thumbnail identity unproven")
                    )
                    offset += inspection.bytesRead
                } else offset += 1
            } else offset++
        }
        // The offset is clamped to the file length; any stop before the end is reported as
        // incomplete and budget limited.
        return CacheCheckpoint(offset.coerceAtMost(length), bytesRead,
            offset >= length, offset < length)
    }
}
