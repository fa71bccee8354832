/*
 * Holds one image found inside a scanned file: its byte range, inspection result and an evidence
 * note.
 */
package com.rennefen.recovery.recovery.inspect

import com.rennefen.recovery.core.recovery.ImageInspection

internal data class EmbeddedImage(
    val offset: Long,
    val length: Long,
    val image: ImageInspection,
    val evidence: String,
)
