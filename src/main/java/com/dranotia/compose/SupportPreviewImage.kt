/*
 * Pairs a key with an optional image URL or a selected local image.
 */
package com.dranotia.compose

data class SupportPreviewImage(
    val key: String,
    val url: String? = null,
    val selected: CustomerSupportImage? = null
)
