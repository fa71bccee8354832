/*
 * Passed to an export: batch id plus item cap, `Long.MAX_VALUE` when unlimited.
 */
package com.rennefen.recovery.core.product

data class ExportPermit(
    val batchId: String,
    val maximumItems: Long,
)
