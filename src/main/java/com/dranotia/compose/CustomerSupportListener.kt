/*
 * Callback contract for a support chat session covering connection state, token, message lists and
 * new messages, unread count, send results, media uploads, AI events and errors. Members with
 * default bodies can be left unimplemented.
 */
package com.dranotia.compose

interface CustomerSupportListener {
    fun onState(state: String)
    fun onToken(token: String)
    fun onMessages(json: String)
    fun onNewMessage(json: String) {}
    fun onUnreadCountChanged(count: Int) {}
    fun onSendResult(clientMessageId: String, error: String)
    /**
     * By default a send failure goes to onSendResult, and httpStatusCode is dropped.
     */
    fun onSendFailure(
        clientMessageId: String,
        error: String,
        httpStatusCode: Int
    ) = onSendResult(clientMessageId, error)

    fun onImageUploaded(
        requestId: String,
        content: String,
        error: String
    )

    fun onVideoUploaded(
        requestId: String,
        content: String,
        error: String
    ) {}

    /**
     * By default this forwards to onVideoUploaded with empty content and drops the status code.
     * The voice variant does the same.
     */
    fun onVideoUploadFailure(
        requestId: String,
        error: String,
        httpStatusCode: Int
    ) = onVideoUploaded(requestId, "", error)

    fun onVoiceUploaded(
        requestId: String,
        content: String,
        error: String
    ) {}

    fun onVoiceUploadFailure(
        requestId: String,
        error: String,
        httpStatusCode: Int
    ) = onVoiceUploaded(requestId, "", error)

    fun onAIEvent(type: String, content: String)
    fun onError(message: String, sessionExpired: Boolean)
}
