/*
 * Records where a cache scan stopped, how many bytes it read, and why it ended.
 */
package com.rennefen.recovery.recovery.inspect

internal data class CacheCheckpoint(
    val nextOffset: Long,
    val bytesRead: Long,
    val complete: Boolean,
    val budgetLimited: Boolean,
)
