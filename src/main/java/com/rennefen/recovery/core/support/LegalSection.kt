/*
 * A titled block of legal paragraphs, with document links defaulting to none.
 */
package com.rennefen.recovery.core.support

data class LegalSection(val title: String, val paragraphs: List<String>, val links: List<LegalDocumentLink> = emptyList())
