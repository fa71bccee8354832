// Stand-in for the help-desk server the support chat (com.dranotia.visitor.PwVisitorClient) talks
// to, used only by tests. Written from the app's client calls; it is not the real service.
// These are the records it keeps in memory.
package com.rennefen.recovery.stubs.helpdesk

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A registered visitor; [token] is the last one issued (it may have been expired since). */
data class HelpDeskVisitor(
    val id: Long,
    val token: String,
    val conversationId: Long,
    /** The last register/profile body the client sent. */
    val profile: JsonObject,
    /** Highest msg_seq the visitor marked read. */
    val readSeq: Long = 0,
) {
    val source: String get() = (profile["source"] as? JsonPrimitive)?.content.orEmpty()
}

/** One chat message; direction "inbound" is from the visitor, "outbound" from an agent. */
data class HelpDeskMessage(
    val id: Long,
    val conversationId: Long,
    val direction: String,
    val msgType: String,
    val content: String,
    val source: String,
    val seq: Long,
    val clientMessageId: String? = null,
    val payload: JsonObject? = null,
    val createdAt: Long = System.currentTimeMillis() / 1000,
) {
    fun toJson(): JsonObject = buildJsonObject {
        // PwVisitorClient.parse reads the message id under a blanked (empty) key; it is answered as read.
        put("", id)
        put("conversation_id", conversationId)
        put("direction", direction)
        put("msg_type", msgType)
        put("content", content)
        put("source", source)
        put("msg_seq", seq)
        clientMessageId?.let { put("client_message_id", it) }
        payload?.let { put("payload", it) }
        put("created_at", createdAt)
    }
}

/** An uploaded file, served back under /media/<name> (and /media-thumbnail/<name> for images). */
class HelpDeskMedia(
    val name: String,
    val visitorId: Long,
    /** "image", "voice" or "video". */
    val kind: String,
    val mimeType: String,
    val bytes: ByteArray,
) {
    val url: String get() = "/media/$name"
}
