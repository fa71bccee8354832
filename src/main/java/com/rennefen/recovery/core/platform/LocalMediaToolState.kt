package com.rennefen.recovery.core.platform

import androidx.compose.ui.graphics.ImageBitmap

/** Workspace state of a single local media tool. */
data class LocalMediaToolState(
    val source: LocalMediaFile? = null,
    val result: LocalMediaFile? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val tool: LocalMediaTool = LocalMediaTool.PhotoCompress,
    val operation: LocalMediaOperation? = null,
    val sourcePreview: ImageBitmap? = null,
    val resultPreview: ImageBitmap? = null,
    val adjustmentPreview: ImageBitmap? = null,
    val previewBusy: Boolean = false,
    val savedFileId: String? = null,
    val error: Boolean = false,
    val previewError: String? = null,
)
