/*
 * Classifies a video file by reading its container metadata at chosen offsets, without loading the
 * whole file. It detects either an ISO box layout (MP4, MOV or 3GP) or an EBML layout (Matroska or
 * WebM) from the first bytes. It then walks the nested structure with a recursive walker that
 * fills local state: a list of tracks for boxes, and flags plus a time scale for EBML. Every read
 * goes through one helper that enforces a byte budget and a call budget. Failures from that helper
 * or from the walkers are caught and turned into a structure status and a reason.
 */
package com.rennefen.recovery.recovery.inspect

import com.rennefen.recovery.core.recovery.StructureStatus
import com.rennefen.recovery.core.recovery.VideoEvidence
import com.rennefen.recovery.core.recovery.VideoFormat
import com.rennefen.recovery.core.recovery.VideoInspection
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object VideoProbe {
    /**
     * Thrown when a declared size runs past the scanned range and the input has no known size;
     * inspect reports it as Unsupported.
     */
    class NonSeekable : IOException()
    /**
     * Thrown only by the read helper when a budget runs out, and caught at the end of inspect to
     * report BudgetLimited.
     */
    private class Budget : Exception()

    /**
     * cancelled runs before every read, so it can only stop the probe by throwing. Any exception
     * it throws that is not one of the four caught types propagates to the caller.
     */
    fun inspect(
        input: VideoInput,
        budget: Long = 4L * 1024 * 1024,
        cancelled: () -> Unit = {},
    ): VideoInspection {
        // Holds one trak's fields while its child boxes are walked; it is appended to tracks only
        // after that walk returns normally.
        data class Track(
            var handler: String = "",
            var width: Long? = null,
            var height: Long? = null,
            var duration: Long? = null,
            var codec: String? = null,
            var encrypted: Boolean = false,
        )

        // read counts bytes actually delivered and reads counts helper calls; both persist across
        // every walker call.
        var read = 0L
        var reads = 0
        var result = VideoInspection(seekable = input.seekable)
        val tracks = mutableListOf<Track>()
        // Set when a moov box is seen; it decides between BasicStructure and SignatureOnly, and
        // whether MissingMoovOrIndex is reported.
        var moov = false

        // Reads exactly `length` bytes, charging them against the byte and call budget.
        fun bytes(position: Long, length: Int): ByteArray {
            cancelled()
            // A failed require here throws IllegalArgumentException, which inspect reports as
            // InvalidContainer.
            require(position >= 0 && length in 0..4096)
            // The budget is checked before reading. With 4 MiB allowed and 4,194,300 bytes already
            // read, an 8-byte request throws Budget. Calls are capped at 8192.
            if (length.toLong() > budget - read || ++reads > 8192) throw Budget()
            val out = ByteArray(length)
            var done = 0
            while (done < length) {
                // readAt may return a short count, so the loop repeats until the buffer is full. A
                // plain IOException for zero progress is not caught by inspect and reaches the
                // caller.
                val count = input.readAt(position + done, out, done, length - done)
                if (count < 0) throw EOFException()
                if (count == 0) throw IOException("No read progress")
                done += count
                read += count
            }
            return out
        }

        // ISO-8859-1 maps each byte to one char, so a 4-byte box type becomes a 4-char string.
        fun text(value: ByteArray, start: Int = 0, length: Int = value.size - start) =
            String(value, start, length, Charsets.ISO_8859_1)

        // Unsigned big-endian integer of `size` bytes.
        fun be(value: ByteArray, start: Int = 0, size: Int = 4): Long {
            require(start >= 0 && size in 1..8 && start + size <= value.size)
            var out = 0L
            for (index in start until start + size) {
                // Only an 8-byte value with its top bit set trips this check. For 0x80 followed by
                // seven zeros, it fails before the last shift.
                if (out > Long.MAX_VALUE ushr 8) throw IllegalArgumentException("Unsigned overflow")
                out = (out shl 8) or (value[index].toLong() and 0xFF)
            }
            return out
        }

        // EBML variable-length integer; element IDs keep their length marker bit.
        fun vint(position: Long, keepMarker: Boolean): Pair<Long, Int> {
            // The count of leading zero bits in the first byte gives the length. For 0x42, the bit
            // at mask 0x40 is set, so the size is 2.
            val first = be(bytes(position, 1), 0, 1).toInt()
            // A zero first byte would mean a length over 8, which is rejected.
            require(first != 0)
            var mask = 0x80
            var size = 1
            while ((first and mask) == 0) {
                mask = mask ushr 1
                size++
            }
            require(size <= if (keepMarker) 4 else 8)
            // The first byte is read again as part of the full length, so the budget counts it
            // twice. raw[0] is not used because first already holds it.
            val raw = bytes(position, size)
            // With the marker kept, bytes 0x42 0x82 give 0x4282. Without it, 0x42 masks to 0x02
            // before the next byte is appended.
            var value = if (keepMarker) first.toLong() else (first and (mask - 1)).toLong()
            for (index in 1 until size) value = (value shl 8) or (raw[index].toLong() and 0xFF)
            return value to size
        }

        // Walks sibling boxes in the range [start, end). track carries the current trak's
        // accumulator down through mdia, minf and stbl.
        fun mp4(start: Long, end: Long, depth: Int, track: Track? = null) {
            require(depth <= 8)
            var position = start
            while (position < end) {
                if (end - position < 8) throw EOFException()
                val header = bytes(position, 8)
                val type = text(header, 4, 4)
                var size = be(header)
                var headerSize = 8
                // A size of 1 means a 64-bit size follows the type, and the header grows to 16
                // bytes. A size of 0 means the box runs to the end of the range.
                if (size == 1L) {
                    headerSize = 16
                    size = be(bytes(position + 8, 8), 0, 8)
                } else if (size == 0L) {
                    size = end - position
                }
                // With an unknown input size, end is only the 65536-byte guess, so an oversized
                // box means unsupported rather than damaged.
                if (input.size == null && size > end - position) throw NonSeekable()
                require(size >= headerSize && size <= end - position)
                val body = position + headerSize
                val next = position + size
                when (type) {
                    "ftyp" -> {
                        val payload = size - headerSize
                        require(payload >= 8)
                        // Only the major brand at the payload start is tested by these prefix
                        // checks.
                        val brand = text(bytes(body, minOf(payload, 256).toInt()))
                        result = result.copy(
                            format = when {
                                brand.startsWith("qt  ") -> VideoFormat.MOV
                                brand.startsWith("3gp") || brand.startsWith("3g2") -> VideoFormat.ThreeGP
                                else -> VideoFormat.MP4
                            },
                        )
                        if (listOf("heic", "heix", "hevc", "hevx", "mif1", "msf1", "avif", "avis").any { brand.startsWith(it) }) {
                            result = result.copy(evidence = VideoEvidence.StillImage)
                            // Returning here, together with the check after each box, unwinds
                            // every nesting level once still-image evidence is set.
                            return
                        }
                    }
                    "moov" -> {
                        moov = true
                        mp4(body, next, depth + 1)
                    }
                    "trak" -> {
                        val child = Track()
                        mp4(body, next, depth + 1, child)
                        tracks.add(child)
                    }
                    "mdia", "minf", "stbl" -> mp4(body, next, depth + 1, track)
                    "hdlr" -> if (track != null) {
                        // The handler type sits after 4 bytes of version and flags and 4 reserved
                        // bytes. Unlisted types leave handler empty.
                        require(next - body >= 12)
                        val type = text(bytes(body + 8, 4))
                        if (type in listOf("vide", "soun", "text", "sbtl", "subt", "hint", "meta", "pict")) track.handler = type
                    }
                    "mvhd", "mdhd" -> {
                        // Version 0 stores 4-byte times with the timescale at offset 12; version 1
                        // stores 8-byte times with it at offset 20. The duration follows the
                        // timescale.
                        val version = be(bytes(body, 1), 0, 1)
                        require(version == 0L || version == 1L)
                        val timeSize = if (version == 0L) 4 else 8
                        val offset = body + if (version == 0L) 12 else 20
                        require(next - body >= offset - body + timeSize + 4)
                        val data = bytes(offset, timeSize + 4)
                        val scale = be(data)
                        // An all-0xFF duration means unknown. Mapping it to 0xFFFF_FFFF also
                        // avoids the overflow check in be for 8-byte fields.
                        val raw = if (data.drop(4).all { it == 0xFF.toByte() }) 0xFFFF_FFFFL else be(data, 4, timeSize)
                        // The result is in milliseconds: a timescale of 600 and a raw duration of
                        // 6000 give 10000. The bound on raw keeps raw * 1000 from overflowing.
                        val duration = if (scale > 0 && raw > 0 && raw != 0xFFFF_FFFFL && raw <= Long.MAX_VALUE / 1000) raw * 1000 / scale else null
                        if (type == "mvhd") {
                            // Creation time counts seconds from 1904; shift it to the Unix epoch.
                            val created = be(bytes(body + 4, timeSize), 0, timeSize) - 2_082_844_800L
                            // Creation times outside the accepted range, including those before
                            // 1970, become null.
                            result = result.copy(
                                durationMillis = duration,
                                recordedEpochMillis = created.takeIf { it in 0..4_102_444_800L }?.times(1000),
                            )
                        } else if (track != null) track.duration = duration
                    }
                    "tkhd" -> if (track != null) {
                        require(next - body >= 8)
                        // Width and height are 16.16 fixed-point values at the end of the box.
                        val fixed = bytes(next - 8, 8)
                        // Shifting right by 16 keeps the integer part: 0x07800000 gives 1920. A
                        // zero result becomes null.
                        track.width = (be(fixed).ushr(16)).takeIf { it > 0 }
                        track.height = (be(fixed, 4).ushr(16)).takeIf { it > 0 }
                    }
                    "stsd" -> if (track != null) {
                        require(next - body >= 16)
                        // The first sample entry's format follows 4 bytes of version and flags, a
                        // 4-byte entry count and the entry's 4-byte size.
                        track.codec = text(bytes(body + 12, 4))
                        track.encrypted = track.codec == "encv"
                    }
                }
                if (result.evidence == VideoEvidence.StillImage) return
                position = next
            }
        }

        // Matroska state for the whole walk; the time scale defaults to 1,000,000 when the file
        // gives none.
        var timecodeScale = 1_000_000L
        var duration: Double? = null
        var video = false
        var audio = false
        var encrypted = false
        // These are reset at each 0xAE entry, so only the flags of the current entry are combined.
        var entryVideo = false
        var entryEncrypted = false

        fun ebml(start: Long, end: Long, depth: Int) {
            require(depth <= 8)
            var position = start
            while (position < end) {
                // IDs keep their marker bits so they compare directly with constants such as
                // 0x1A45DFA3.
                val (id, idSize) = vint(position, true)
                val sizeStart = position + idSize
                val (size, sizeSize) = vint(sizeStart, false)
                val body = sizeStart + sizeSize
                // All value bits set marks an element of unknown size that runs to the parent's end.
                val unknown = size == (1L shl 7 * sizeSize) - 1
                val next = if (unknown) end else {
                    if (input.size == null && size > end - body) throw NonSeekable()
                    require(size <= end - body)
                    body + size
                }
                // be accepts lengths of 1 to 8 only, so an empty or oversized integer element is
                // reported as InvalidContainer.
                fun value(): Long {
                    val length = (next - body).toInt()
                    return be(bytes(body, length), 0, length)
                }
                fun floating(): Double {
                    val length = (next - body).toInt()
                    require(length == 4 || length == 8)
                    val data = ByteBuffer.wrap(bytes(body, length)).order(ByteOrder.BIG_ENDIAN)
                    return if (length == 4) data.float.toDouble() else data.double
                }
                // Master elements: EBML header, Segment, Info, Tracks, TrackEntry, Video, ContentEncodings, ContentEncoding.
                if (id in listOf(0x1A45DFA3L, 0x18538067L, 0x1549A966L, 0x1654AE6BL, 0xAEL, 0xE0L, 0x6D80L, 0x6240L)) {
                    if (id == 0xAEL) { entryVideo = false; entryEncrypted = false }
                    ebml(body, next, depth + 1)
                    // The file counts as encrypted only when the same entry has track type 1 and
                    // contains a 0x5035 element.
                    if (id == 0xAEL && entryVideo && entryEncrypted) encrypted = true
                } else when (id) {
                    0x4282L -> {
                        require(next - body <= 32)
                        // The text must equal exactly "webm"; any other value, including a padded
                        // one, gives MKV.
                        result = result.copy(format = if (text(bytes(body, (next - body).toInt())) == "webm") VideoFormat.WebM else VideoFormat.MKV)
                    }
                    0x83L -> {
                        val type = value()
                        entryVideo = type == 1L
                        video = video || type == 1L
                        audio = audio || type == 2L
                    }
                    0x86L -> {
                        require(next - body <= 256)
                        val codec = text(bytes(body, (next - body).toInt()))
                        // Only codec IDs starting with "V_" are kept; the last one seen wins.
                        if (codec.startsWith("V_")) result = result.copy(codec = codec)
                    }
                    0xB0L -> result = result.copy(width = value())
                    0xBAL -> result = result.copy(height = value())
                    0x2AD7B1L -> timecodeScale = value()
                    0x4489L -> duration = floating()
                    0x5035L -> entryEncrypted = true
                }
                require(next > position)
                position = next
            }
        }

        try {
            val length = input.size
            // An empty input is reported before any read is made.
            if (length == 0L) return result.copy(structure = StructureStatus.Empty)
            // When the size is unknown, up to 32 bytes are requested, and a shorter file ends in
            // EOF.
            val head = bytes(0, minOf(length ?: 32, 32).toInt())
            if (head.size < 8) return result.copy(bytesRead = read)
            val name = text(head, 4, 4)
            // These box types at offset 4 are taken as an ISO box layout.
            if (name in listOf("ftyp", "moov", "wide", "free", "mdat")) {
                result = result.copy(format = VideoFormat.MP4, structure = StructureStatus.SignatureOnly)
                // An input of unknown size is scanned only up to 65536 bytes.
                mp4(0, length ?: 65536, 0)
                if (result.evidence != VideoEvidence.StillImage) {
                    val videoTrack = tracks.firstOrNull { it.handler == "vide" }
                    result = result.copy(
                        structure = if (moov) StructureStatus.BasicStructure else StructureStatus.SignatureOnly,
                        evidence = when {
                            videoTrack != null && videoTrack.encrypted -> VideoEvidence.EncryptedVideo
                            videoTrack != null -> VideoEvidence.VideoTrack
                            // An audio track with no video track gives NoVideo.
                            tracks.any { it.handler == "soun" } -> VideoEvidence.NoVideo
                            else -> VideoEvidence.Unknown
                        },
                        durationMillis = videoTrack?.duration ?: result.durationMillis,
                        width = videoTrack?.width,
                        height = videoTrack?.height,
                        codec = videoTrack?.codec,
                        reason = if (moov) null else "MissingMoovOrIndex",
                    )
                }
            } else if (head.take(4) == listOf<Byte>(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())) {
                result = result.copy(format = VideoFormat.MKV, structure = StructureStatus.SignatureOnly)
                ebml(0, length ?: 65536, 0)
                result = result.copy(
                    structure = StructureStatus.BasicStructure,
                    evidence = when {
                        video && encrypted -> VideoEvidence.EncryptedVideo
                        video -> VideoEvidence.VideoTrack
                        audio -> VideoEvidence.NoVideo
                        else -> VideoEvidence.Unknown
                    },
                    durationMillis = duration?.times(timecodeScale.toDouble() / 1_000_000)
                        ?.takeIf { it.isFinite() && it > 0 && it < Long.MAX_VALUE.toDouble() }?.toLong(),
                )
            }
        } catch (e: Budget) {
            result = result.copy(structure = StructureStatus.BudgetLimited, reason = "MetadataBudget")
        } catch (e: NonSeekable) {
            result = result.copy(structure = StructureStatus.Unsupported, reason = "NonSeekableMetadata")
        } catch (e: EOFException) {
            // A known size means the data ended early; an unknown size means the 65536-byte guess
            // was wrong.
            result = if (input.size == null) {
                result.copy(structure = StructureStatus.Unsupported, reason = "UnknownLengthOrNonSeekable")
            } else result.copy(structure = StructureStatus.Damaged, reason = "TruncatedOrMissingIndex")
        } catch (e: IllegalArgumentException) {
            result = result.copy(structure = StructureStatus.Damaged, reason = "InvalidContainer")
        }
        // Tracks collected before a failure still count as evidence.
        val videoTrack = tracks.firstOrNull { it.handler == "vide" }
        // This fills the evidence only when the summary step was skipped, for example after Budget
        // or EOF, or when a still-image file also holds a video trak.
        if (videoTrack != null && result.evidence == VideoEvidence.Unknown) {
            result = result.copy(
                evidence = if (videoTrack.encrypted) VideoEvidence.EncryptedVideo else VideoEvidence.VideoTrack,
                durationMillis = videoTrack.duration ?: result.durationMillis,
                width = videoTrack.width,
                height = videoTrack.height,
                codec = videoTrack.codec,
            )
        }
        // bytesRead is set on every path except the empty-input return.
        return result.copy(bytesRead = read)
    }
}
