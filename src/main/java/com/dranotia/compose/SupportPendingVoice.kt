/*
 * Tracks one outgoing voice message by its client id, with its recording, uploaded content and
 * delivery flags.
 */
package com.dranotia.compose

data class SupportPendingVoice(
    val clientMessageId: String,
    val recording: CustomerSupportVoice,
    val uploadedContent: String? = null,
    val uploading: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
    val deliveryUnknown: Boolean = false
)
