/*
 * Holds one content entry: an id, a document string, and optional size and modified values.
 */
package com.rennefen.recovery.recovery

data class ContentItem(
    val id: String,
    val document: String,
    val size: Long?,
    val modified: Long?,
)
