/*
 * Holds a legal document's title and body, with an optional revision, link, sections and metadata.
 */
package com.rennefen.recovery.core.support

data class LegalContent(
    val title: String,
    val body: String,
    val revision: String? = null,
    val url: String? = null,
    val sections: List<LegalSection> = emptyList(),
    val metadata: List<LegalMetadataField> = emptyList(),
)
