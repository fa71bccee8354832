/*
 * Abstracts a closable byte source that reads at given positions and may report its size.
 */
package com.rennefen.recovery.recovery.inspect

import java.io.Closeable
import java.io.IOException

interface VideoInput : Closeable {
    val size: Long?
    val seekable: Boolean

    @Throws(IOException::class)
    fun readAt(position: Long, buffer: ByteArray, offset: Int, count: Int): Int
}
