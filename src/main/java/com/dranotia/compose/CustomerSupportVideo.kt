/*
 * Holds a picked video's path and byte size; duration and dimensions default to zero.
 */
package com.dranotia.compose

data class CustomerSupportVideo(
    val path: String,
    val byteCount: Long,
    val durationMillis: Long = 0L,
    val width: Int = 0,
    val height: Int = 0
)
