/*
 * Caps reads from a CountedStream, which still tallies every byte actually delivered.
 */
package com.rennefen.recovery.recovery

import java.io.FilterInputStream

// Reports end of stream once 32 KiB have been read.
internal class BoundedStream(stream: CountedStream) : FilterInputStream(stream) {
    var left = 32768L
    override fun read(): Int { if (left <= 0) return -1; val value = super.read(); if (value >= 0) left--; return value }
    /**
     * Clips each request to the remaining budget: asking for 40000 bytes with 32768 left reads at
     * most 32768.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int { if (left <= 0) return -1; val read = `in`.read(b, off, minOf(len.toLong(), left).toInt()); if (read > 0) left -= read; return read }
}
