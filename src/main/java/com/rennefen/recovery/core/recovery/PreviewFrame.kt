/*
 * Holds an optional preview bitmap with status text. The display size defaults to the bitmap's own
 * dimensions, or null when there is no bitmap.
 */
package com.rennefen.recovery.core.recovery

import androidx.compose.ui.graphics.ImageBitmap

data class PreviewFrame(
    val bitmap: ImageBitmap?,
    val status: String,
    val message: String? = null,
    val displayWidth: Int? = bitmap?.width,
    val displayHeight: Int? = bitmap?.height
)
