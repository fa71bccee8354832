package com.dranotia.compose

/** User selected attachment image. */
public data class CustomerSupportImage(
    val base64: String,
    val mimeType: String = "image/jpeg",
)
