/*
 * Pairs a contact label with its URL string, with no validation.
 */
package com.rennefen.recovery.core.support

public data class ContactInfo(val label: String, val url: String)
