package com.rennefen.recovery.core.recovery

/** Display size of a preview, in pixels. */
data class PreviewDisplaySize(val width: Int, val height: Int)
