/*
 * Holds an image URL with its integer width and height, unvalidated.
 */
package com.dranotia.compose

data class SupportImagePayload(
    val url: String,
    val width: Int,
    val height: Int,
)
