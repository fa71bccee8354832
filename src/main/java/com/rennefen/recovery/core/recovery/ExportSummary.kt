/*
 * Holds export counts; error defaults to null, savedToGallery true, uncertain zero.
 */
package com.rennefen.recovery.core.recovery

data class ExportSummary(val id: String, val state: String, val total: Long, val succeeded: Long, val failed: Long, val error: String? = null, val savedToGallery: Boolean = true, val uncertain: Long = 0)
