/*
 * An immutable record of one support message, with an optional clientMessageId and an optional
 * structured payload.
 */
package com.dranotia.compose

data class SupportMessage(
    val id: Long,
    val sequence: Long,
    val content: String,
    val outgoing: Boolean,
    val source: String,
    val type: String,
    val clientMessageId: String? = null,
    val payload: SupportPayload? = null
)
