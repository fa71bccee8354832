package com.rennefen.recovery.core.platform

/** Local media file selected by the user. */
data class LocalMediaFile(
    val id: String,
    val name: String,
    val bytes: Long,
    val width: Int = 0,
    val height: Int = 0,
    val durationMillis: Long = 0L,
    val video: Boolean = false,
)
