/*
 * Holds cache byte sizes before and after maintenance; freedBytes never goes negative.
 */
package com.rennefen.recovery.core.maintenance

import kotlin.ranges.coerceAtLeast

data class CacheReport(
    val beforeBytes: Long,
    val afterBytes: Long,
    val failedFiles: Int = 0,
) {
    val freedBytes: Long
        get() = (beforeBytes - afterBytes).coerceAtLeast(0)
}
