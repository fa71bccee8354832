/*
 * Immutable record of one conversation message, with an optional client id and payload.
 */
package com.dranotia.visitor

data class PwVisitorMessage(
    val id: Long,
    val conversationId: Long,
    val direction: String,
    val msgType: String,
    val content: String,
    val source: String,
    val seq: Long,
    val clientMessageId: String? = null,
    val payload: PwMessagePayload? = null,
) {
    /**
     * Old callers of type read the same value as msgType.
     */
    @Deprecated("Renamed to msgType", ReplaceWith("msgType"))
    val type: String
        get() = msgType
}
