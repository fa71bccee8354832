/*
 * Holds one immutable snapshot of a customer support chat screen. It covers the connection and
 * readiness state, the message list and draft, and, for each of image, voice and video, the
 * attachment, its progress flags and its error text. Two computed properties read the pending
 * voice list to decide whether another recording is allowed and what notice to show if it is not.
 */
package com.dranotia.compose

/**
 * Only configured lacks a default, so a new state needs just that flag. Because it is a data
 * class, updates are made with copy, which changes only the named fields.
 */
data class CustomerSupportUiState(
    val configured: Boolean,
    val connection: String = "disconnected",
    val ready: Boolean = false,
    val messages: List<SupportMessage> = emptyList(),
    val messageRevision: Int = 0,
    val aiPreview: String = "",
    val aiStreaming: Boolean = false,
    val draft: String = "",
    val sending: Boolean = false,
    val sendingAction: Boolean = false,
    val actionError: String? = null,
    val error: String? = null,
    val sendError: String? = null,
    val sessionExpired: Boolean = false,
    val image: CustomerSupportImage? = null,
    val imageConfirmed: Boolean = false,
    val imageMessageId: String? = null,
    val pickingImage: Boolean = false,
    val uploadingImage: Boolean = false,
    val sendingImage: Boolean = false,
    val imageError: String? = null,
    val unreadCount: Int = 0,
    val voiceSupported: Boolean = false,
    val voice: CustomerSupportVoice? = null,
    val uploadingVoice: Boolean = false,
    val sendingVoice: Boolean = false,
    val voiceError: String? = null,
    val voiceMessages: List<SupportPendingVoice> = emptyList(),
    val videoSupported: Boolean = false,
    val video: CustomerSupportVideo? = null,
    val pickingVideo: Boolean = false,
    val videoProgress: Float = 0f,
    val videoConfirmed: Boolean = false,
    val uploadingVideo: Boolean = false,
    val sendingVideo: Boolean = false,
    val videoError: String? = null,
    val videoDeliveryUnknown: Boolean = false,
    val compressingVideo: Boolean = false,
    val status: String = "",
    val online: Boolean = false,
    val videoSent: Boolean = false,
) {
    // At most 5 pending recordings, and their combined Base64 length is capped.
    val canRecordVoice: Boolean
        get() = voiceMessages.size < 5 &&
            voiceMessages.sumOf { it.recording.base64.length.toLong() } <= 7689554L

    // This follows canRecordVoice directly, so the two always agree. With four small pending
    // recordings it returns null. A fifth recording makes it return the fixed notice text, as does
    // a total Base64 length over the cap.
    val voiceOutboxFullMessage: String?
        get() = if (canRecordVoice) null else "待处理语音已满，请重试或移除后继续录音"
}
