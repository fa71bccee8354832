/*
 * Feeds one support connection's callbacks into a CustomerSupportViewModel, tied to the generation
 * the listener was built with. Events whose generation no longer matches the model's are dropped;
 * most events also need the page to be visible or the connection to be managed externally. Message
 * lists confirm pending text, image, video, voice and action sends by matching clientMessageId
 * against the ids the model holds. Send and upload results cancel that request's watchdog, then
 * complete the send, record a failure, or move on to the next step. That step stores the uploaded
 * content, calls watch, and then calls the client's send method.
 */
package com.dranotia.compose

internal class CustomerSupportStartListener(
    private val generation: Int,
    private val model: CustomerSupportViewModel,
    private val config: CustomerSupportConfiguration,
) : CustomerSupportListener {
    // current 决定事件是否仍允许触碰 SDK 或完整页面状态。
    private val current: Boolean get() = generation == model.generation && (model.visible || config.manageConnectionExternally)
    /**
     * A "connected" state resets the renewal flag, so a later expiry gets one more renewal
     * attempt. Ready stays true once it has been set, and the error is cleared only on connect.
     * Image and video sends that were waiting for the connection are then retried.
     */
    override fun onState(state: String) {
        if (current) {
            if (state == "connected") model.authRecoveryAttempted = false
            model.update { it.copy(connection = state, ready = it.ready || state == "connected", error = if (state == "connected") null else it.error) }
            model.sendConfirmedImageIfReady()
            model.sendConfirmedVideoIfReady()
        }
    }
    override fun onMessages(json: String) {
        if (!current) return
        // A parse failure goes through onError with sessionExpired false, so it shows an error and
        // never starts a session renewal.
        val messages = runCatching { parseSupportMessages(json) }.getOrElse {
            onError("客服消息读取失败，请重试", sessionExpired = false)
            return
        }
        // The revision increases on every full list, even an identical one, so observers can tell
        // each replacement apart.
        model.update { it.copy(ready = true, messages = messages, messageRevision = it.messageRevision + 1) }
        // Only the newest incoming popup by sequence is queued; with popups at sequence 3 and 7,
        // only 7 is enqueued.
        messages.filter { it.type == "popup" && !it.outgoing }.maxByOrNull { it.sequence }?.let(model::enqueuePopup)
        // The draft is cleared only when the server echoes a message carrying the pending text id.
        if (model.pendingId != null && messages.any { it.outgoing && it.clientMessageId == model.pendingId }) {
            model.pendingId = null
            model.update { it.copy(draft = "", sending = false, sendError = null) }
        }
        // 确认必须匹配当前 HTTP 占位；这样旧请求晚到时不会提前放行新图片的发送。
        if (model.imageId != null && messages.any { it.outgoing && it.type == "image" && it.clientMessageId == model.imageId }) {
            model.completeImageSend()
        }
        if (model.videoId != null && messages.any { it.outgoing && it.type == "video" && it.clientMessageId == model.videoId }) {
            model.completeVideoSend()
        }
        // Several voice bubbles can be confirmed by one list; each bubble whose id is in this set
        // is completed.
        val confirmedVoices = messages.filter { it.outgoing && it.type == "voice" }.mapNotNull { it.clientMessageId }.toSet()
        if (model.state.value.voiceMessages.any { it.clientMessageId in confirmedVoices }) {
            model.state.value.voiceMessages.filter { it.clientMessageId in confirmedVoices }.forEach { model.completeVoiceSend(it.clientMessageId) }
        }
        if (model.actionId != null && messages.any { it.outgoing && it.clientMessageId == model.actionId }) model.completeActionSend()
        // These run after the confirmations above, so a send cleared by this list can let a queued
        // image or video go out.
        model.sendConfirmedImageIfReady()
        model.sendConfirmedVideoIfReady()
    }
    override fun onNewMessage(json: String) {
        // Only the generation is checked, not visibility, so notifications and unread counts still
        // arrive while the page is hidden.
        if (generation != model.generation) return
        val message = parseSupportMessage(json) ?: return
        // Messages with a non-positive id or sequence are ignored, and a failed add means the id
        // was already notified, so duplicates are dropped.
        if (message.id <= 0 || message.sequence <= 0 || !model.notifiedIds.add(message.id)) return
        // One element is removed for each new id past 512, which keeps the set at 512 entries.
        if (model.notifiedIds.size > 512) model.notifiedIds.remove(model.notifiedIds.first())
        // The host callback runs before the outgoing, expiry and type filters, so it also receives
        // the user's own messages.
        config.onNewMessage?.invoke(json)
        if (message.outgoing) return
        val payload = message.payload
        // A message with no payload is never treated as expired.
        if (payload?.expired(currentEpochSeconds()) == true) return
        // Notices, popups and all other types are each gated by their own configuration flag.
        val allowed = when (message.type) {
            "notice" -> config.noticeEnabled
            "popup" -> config.popupEnabled
            else -> config.messageNotificationsEnabled
        }
        if (allowed) {
            if (message.type == "popup") model.enqueuePopup(message)
            model.mutableEngagement.tryEmit(message)
        }
    }
    override fun onUnreadCountChanged(count: Int) {
        if (generation != model.generation) return
        // Negative counts are clamped to 0.
        model.update { it.copy(unreadCount = count.coerceAtLeast(0)) }
    }
    override fun onToken(token: String) {
        if (!current) return
        try {
            // Nothing is stored when tokenKey is null. A failed save shuts the model down rather
            // than keeping a session that could not be saved.
            model.tokenKey?.let { model.store.putString(it, token) }
        } catch (exception: Exception) {
            model.shutdown()
            model.update { state -> state.copy(error = "客服会话保存失败，请重试") }
        }
    }
    override fun onAIEvent(type: String, content: String) {
        if (!current) return
        // "start" resets the preview, "delta" appends to it, and "end" clears it; any other type
        // is ignored.
        when (type) {
            "start" -> model.update { it.copy(aiStreaming = true, aiPreview = "") }
            "delta" -> model.update { it.copy(aiStreaming = true, aiPreview = it.aiPreview + content) }
            "end" -> model.update { it.copy(aiStreaming = false, aiPreview = "") }
        }
    }
    override fun onError(message: String, sessionExpired: Boolean) {
        if (!current) return
        // An expiry, unless its text contains the site-key error, gets one renewal. A second
        // expiry before the next "connected" state shuts the session down and marks it expired.
        if (sessionExpired && !message.contains("站点密钥错误")) {
            if (!model.authRecoveryAttempted) {
                model.authRecoveryAttempted = true
                config.onAuthExpired?.invoke()
                model.renewSession()
                return
            }
            model.shutdown()
            model.update { it.copy(error = "客服会话已失效，请重新建立连接", sessionExpired = true) }
            return
        }
        model.update {
            it.copy(
                error = friendlySupportError(message),
            )
        }
    }
    /**
     * The status is derived from the error text here. onSendFailure gets it directly and replaces
     * blank text with, for example, "HTTP 503".
     */
    override fun onSendResult(clientMessageId: String, error: String) {
        sendResult(clientMessageId, error, supportHttpStatus(error))
    }
    override fun onSendFailure(clientMessageId: String, error: String, httpStatusCode: Int) {
        sendResult(clientMessageId, error.ifBlank { "HTTP $httpStatusCode" }, httpStatusCode)
    }
    /**
     * Ids are checked in this order: video, voice, action, image, then text, and the first match
     * wins. An empty error means success, and ids that match nothing are ignored.
     */
    private fun sendResult(clientMessageId: String, error: String, httpStatusCode: Int) {
        if (!current) return
        // The watchdog is cancelled before branching, so a result that has arrived does not also
        // time out.
        model.watchdogs.remove(clientMessageId)?.cancel()
        if (model.videoId == clientMessageId) {
            if (error.isEmpty()) {
                model.completeVideoSend()
                return
            }
            // This error text drops the uploaded video, so the next send uploads it again.
            if (error.contains("请先上传")) model.uploadedVideo = null
            model.update { it.copy(uploadingVideo = false, sendingVideo = false, videoError = friendlySendError(error), videoDeliveryUnknown = supportDeliveryUnknown(httpStatusCode, error)) }
            return
        }
        if (model.state.value.voiceMessages.any { it.clientMessageId == clientMessageId }) {
            if (error.isEmpty()) {
                model.completeVoiceSend(clientMessageId)
                return
            }
            model.changeVoice(clientMessageId) {
                it.copy(
                    uploading = false,
                    sending = false,
                    // 提示需先上传时清除已上传内容，下次发送重新上传。
                    uploadedContent = it.uploadedContent.takeIf { !error.contains("请先上传") },
                    error = friendlyVoiceSendError(error, httpStatusCode),
                    deliveryUnknown = supportDeliveryUnknown(httpStatusCode, error),
                )
            }
            return
        }
        if (model.actionId == clientMessageId) {
            if (error.isEmpty()) {
                model.completeActionSend()
                return
            }
            model.update { it.copy(sendingAction = false, actionError = friendlySendError(error)) }
            return
        }
        if (model.imageId == clientMessageId) {
            if (error.isEmpty()) {
                model.completeImageSend()
                return
            }
            model.update { it.copy(uploadingImage = false, sendingImage = false, imageError = friendlySendError(error)) }
            return
        }
        if (model.pendingId == clientMessageId && error.isEmpty()) {
            model.pendingId = null
            model.update { it.copy(draft = "", sending = false, sendError = null) }
            return
        }
        // A failure for an id that is no longer pending is ignored, so a late result cannot
        // overwrite the current draft's state.
        if (model.pendingId != clientMessageId) return
        model.update { it.copy(sending = false, sendError = friendlySendError(error)) }
    }
    override fun onVoiceUploaded(requestId: String, content: String, error: String) {
        voiceUploaded(requestId, content, error, supportHttpStatus(error))
    }
    override fun onVoiceUploadFailure(requestId: String, error: String, httpStatusCode: Int) {
        voiceUploaded(requestId, "", error.ifBlank { "HTTP $httpStatusCode" }, httpStatusCode)
    }
    private fun voiceUploaded(requestId: String, content: String, error: String, httpStatusCode: Int) {
        if (!current) return
        val item = model.state.value.voiceMessages.firstOrNull { it.clientMessageId == requestId }
        // 只允许未完成上传且未发送的条目继续。
        if (item == null || item.uploadedContent != null || item.sending) return
        model.watchdogs.remove(requestId)?.cancel()
        // An upload counts only when the error is empty and the payload parses; a failed upload is
        // not marked as delivery unknown.
        if (error.isNotEmpty() || parseSupportVoicePayload(content) == null) {
            model.changeVoice(requestId) { it.copy(uploading = false, sending = false, error = friendlyVoiceUploadError(error, httpStatusCode), deliveryUnknown = false) }
            return
        }
        // 已确认上传内容，同一气泡可无需重新录制而重发。
        model.changeVoice(requestId) { it.copy(uploading = false, uploadedContent = content, sending = true, error = null, deliveryUnknown = false) }
        // The same id is watched again for the send phase. If the send call throws, the bubble is
        // marked delivery unknown with status 0.
        try { model.watch(requestId); model.client?.sendVoice(content, requestId) } catch (exception: Exception) { model.changeVoice(requestId) { it.copy(sending = false, error = friendlyVoiceSendError(exception.message.orEmpty(), 0), deliveryUnknown = true) } }
    }
    override fun onImageUploaded(requestId: String, content: String, error: String) {
        // Results for any id other than the current image id are ignored, so a late upload cannot
        // overwrite a newer one.
        if (!current || requestId != model.imageId) return
        model.watchdogs.remove(requestId)?.cancel()
        if (error.isNotEmpty()) {
            model.update { it.copy(uploadingImage = false, imageError = friendlyImageUploadError(error)) }
            return
        }
        if (parseSupportImagePayload(content) == null) {
            model.update { it.copy(uploadingImage = false, imageError = "图片上传未确认，请重试") }
            return
        }
        // The content is kept on the model before sending; if the send call throws, only the error
        // is set and the content stays.
        model.uploadedImage = content
        model.update { it.copy(uploadingImage = false, sendingImage = true) }
        try {
            model.watch(requestId)
            model.client?.sendImage(content, requestId)
        } catch (exception: Exception) {
            model.update { it.copy(sendingImage = false, imageError = "图片发送未确认，请重试") }
        }
    }
    override fun onVideoUploaded(requestId: String, content: String, error: String) {
        videoUploaded(requestId, content, error)
    }
    override fun onVideoUploadFailure(requestId: String, error: String, httpStatusCode: Int) {
        // 404/405 and 413 map to fixed messages. Other statuses pass the raw error through, and
        // blank text is replaced by the default message in videoUploaded.
        val message = when (httpStatusCode) {
            404, 405 -> "当前客服暂不支持发送视频，请稍后重试"
            413 -> "视频上传被服务器限制，请稍后重试"
            else -> error
        }
        videoUploaded(requestId, "", message)
    }
    private fun videoUploaded(requestId: String, content: String, error: String) {
        // The upload flag must also still be set, so a repeated result after the upload has
        // finished is dropped.
        if (!current || requestId != model.videoId || !model.state.value.uploadingVideo) return
        model.watchdogs.remove(requestId)?.cancel()
        // A blank error paired with content that does not validate still counts as a failed
        // upload.
        if (error.isNotBlank() || !validUploadedSupportVideo(content)) {
            model.update { it.copy(uploadingVideo = false, sendingVideo = false, videoError = error.ifBlank { "视频上传未确认，请重试" }, videoDeliveryUnknown = false) }
            return
        }
        model.uploadedVideo = content
        model.update { it.copy(videoError = null, uploadingVideo = false, sendingVideo = true) }
        try {
            model.watch(requestId)
            // A throw here marks the video's delivery as unknown, unlike an upload failure, which
            // leaves it known.
            model.client?.sendVideo(content, requestId)
        } catch (exception: Exception) { model.update { it.copy(sendingVideo = false, videoError = friendlySendError(exception.message.orEmpty()), videoDeliveryUnknown = true) } }
    }
}
