package com.rennefen.recovery.core.support

/**
 * One labelled line of a legal document's header, e.g. "协议版本" / "2026-11-18.2".
 */
data class LegalMetadataField(val label: String, val value: String)
