/*
 * Bundles a task's content items with their native source and a generation number.
 */
package com.rennefen.recovery.recovery

data class ContentJob(
    val task: String,
    val source: NativeSource,
    val generation: Long,
    val items: List<ContentItem>,
)
