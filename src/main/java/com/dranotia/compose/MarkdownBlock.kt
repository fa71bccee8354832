/*
 * Value type for one block: kind, text, and a language defaulting to empty.
 */
package com.dranotia.compose

data class MarkdownBlock(
    val kind: String,
    val text: String,
    val language: String = "",
)
