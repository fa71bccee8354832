/*
 * Holds a free export quota; remaining is the limit minus used and reserved, never below zero, or
 * null when no limit is set.
 */
package com.rennefen.recovery.core.product

data class FreeExportState(
    val limit: Long? = null,
    val used: Long = 0,
    val reserved: Long = 0,
    val error: String? = null
) {
    val remaining: Long? get() = limit?.let { (it - used - reserved).coerceAtLeast(0) }
}
