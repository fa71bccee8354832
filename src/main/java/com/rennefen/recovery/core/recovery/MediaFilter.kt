/*
 * Holds media filter settings as an immutable value, changed through copy by the extensions in
 * this package.
 */
package com.rennefen.recovery.core.recovery

/**
 * With every default, hasConstraints() returns false; order is never checked there, so changing
 * only the order still counts as unconstrained.
 */
data class MediaFilter(
    val order: MediaOrder = MediaOrder.DateNewest,
    val source: String? = null,
    val format: String? = null,
    val minBytes: Long? = null,
    val maxBytes: Long? = null,
    val includeUnknownSize: Boolean = true,
    val fromDate: Long? = null,
    val toDate: Long? = null,
    val includeUnknownDate: Boolean = true,
    val minWidth: Long? = null,
    val preview: String? = null,
    val includeUnrecognized: Boolean = false,
    val datePreset: MediaDatePreset? = null
)
