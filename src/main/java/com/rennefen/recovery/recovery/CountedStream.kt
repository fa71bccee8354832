/*
 * Tallies delivered bytes into a LongRef the caller keeps, so the total can be read once reading
 * ends.
 */
package com.rennefen.recovery.recovery

import android.os.ParcelFileDescriptor

import java.io.FilterInputStream

import kotlin.jvm.internal.Ref

// Adds the number of bytes read to [bytes].
internal class CountedStream(stream: ParcelFileDescriptor.AutoCloseInputStream, private val bytes: Ref.LongRef) : FilterInputStream(stream) {
    override fun read(): Int = super.read().also { if (it >= 0) bytes.element++ }
    /**
     * The end-of-stream -1 and zero-length reads leave the count unchanged.
     */
    override fun read(b: ByteArray, off: Int, len: Int): Int = `in`.read(b, off, len).also { if (it > 0) bytes.element += it }
}
