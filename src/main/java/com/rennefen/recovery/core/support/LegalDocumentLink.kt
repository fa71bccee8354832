/*
 * Pairs a display label with the address of a legal document.
 */
package com.rennefen.recovery.core.support

data class LegalDocumentLink(val label: String, val url: String)
