/*
 * Formats a byte count as a readable size with one decimal place in binary units.
 */
package com.rennefen.recovery.core.maintenance

import kotlin.ranges.coerceAtLeast

internal fun cacheSizeLabel(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
    val unit = when {
        bytes >= 1024L * 1024L * 1024L -> 1024L * 1024L * 1024L
        bytes >= 1024L * 1024L -> 1024L * 1024L
        else -> 1024L
    }
    // Rounds to tenths, e.g. 1536 bytes gives 15, printed as 1.5 KB.
    val tenths = kotlin.math.round(bytes.toDouble() / unit * 10.0).toLong()
    val suffix = when (unit) {
        1024L -> "KB"
        1024L * 1024L -> "MB"
        else -> "GB"
    }
    return "${tenths / 10}.${tenths % 10} $suffix"
}
