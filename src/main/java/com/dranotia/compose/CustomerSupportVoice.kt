package com.dranotia.compose

/** A finished voice recording: Base64 of the AAC/M4A bytes, its MIME type and its length. */
data class CustomerSupportVoice(
    val base64: String,
    val mimeType: String = "audio/mp4",
    val durationMillis: Long,
)
