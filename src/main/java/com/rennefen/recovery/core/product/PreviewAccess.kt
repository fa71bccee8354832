/*
 * Preview limits: a watermark flag, plus a playback cap where null means uncapped.
 */
package com.rennefen.recovery.core.product

data class PreviewAccess(
    val watermarked: Boolean,
    val maximumVideoMillis: Long?
)
