/*
 * Formats a byte count as a size label in 1024-based units from B to EB, with at most one decimal.
 * Null or negative input gives a fixed unknown-size label.
 */
package com.rennefen.recovery.core.recovery

import kotlin.math.roundToLong

fun mediaSizeLabel(bytes: Long?): String =
    if (bytes == null || bytes < 0L) "大小未知"
    else if (bytes < 1024L) "$bytes B"
    else {
        val units = listOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
        var value = bytes.toDouble()
        var unitIndex = 0
        while (value >= 1024.0 && unitIndex < units.lastIndex) {
            value /= 1024.0
            unitIndex++
        }
        // Rounding to tenths can reach 1024.0, so the label moves up a unit. For example, 1048575
        // bytes is 1023.999 KB, which gives tenths 10240 and becomes "1 MB".
        var tenths = (value * 10.0).roundToLong()
        if (tenths >= 10_240L && unitIndex < units.lastIndex) {
            unitIndex++
            tenths = ((value / 1024.0) * 10.0).roundToLong()
        }
        // A zero tenth is dropped, so the label reads "2 KB" rather than "2.0 KB".
        val fraction = tenths % 10L
        val whole = tenths / 10L
        "${if (fraction == 0L) "$whole" else "$whole.$fraction"} ${units[unitIndex]}"
    }
