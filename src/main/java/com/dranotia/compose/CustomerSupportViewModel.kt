/*
 * Drives one customer-support chat session for a UI that observes [state], [engagementEvents] and
 * [pendingPopups]. start() builds a client through the injected factory from the stored visitor
 * token, with a listener that holds the current generation. stop, closeClient, reconnect and
 * renewSession bump that generation, so callbacks and watchdogs from an older connection can tell
 * they are stale. Text, quick replies, images, videos and voice each get a request id from
 * requestId that is kept across retries, plus a watchdog started by watch, plus busy flags in the
 * UI state; each send path refuses to start while any other upload or send is in flight. Every
 * state change goes through update, a compare-and-set loop that does nothing once dispose has run.
 */
package com.dranotia.compose

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** Shared customer-support engine; apps render their own surface on top of [state]. */
public class CustomerSupportViewModel(
    internal val configuration: CustomerSupportConfiguration?,
    scope: String,
    internal val store: VisitorTokenStore,
    private val factory: (CustomerSupportConfiguration, CustomerSupportListener) -> CustomerSupportClient,
    private val requestId: () -> String,
    internal val imagePicker: suspend () -> CustomerSupportImage? = { NullImagePicker() },
    internal val videoPicker: suspend ((Float) -> Unit) -> CustomerSupportVideo? = { progress -> NullVideoPicker(progress) },
) : ViewModel() {
    // Created on first use of [images]. shutdown closes and drops it, and the getter builds a
    // fresh one if images is read again before dispose.
    private var imageRepository: SupportImageRepository? = null
    // [images] returns this after dispose. It is built lazily and closed at once, so late callers
    // get a closed repository rather than a new live one.
    private val disposedImages by lazy { SupportImageRepository(viewModelScope).also(SupportImageRepository::close) }
    // configured only records whether a configuration was given. dispose resets the state to this
    // same initial value.
    private val mutableState = MutableStateFlow(CustomerSupportUiState(configured = configuration != null))
    public val state: StateFlow<CustomerSupportUiState> = mutableState.asStateFlow()
    // With no replay, events emitted while nothing collects are not kept. The 16 extra slots only
    // absorb collectors that fall behind.
    internal val mutableEngagement = MutableSharedFlow<SupportMessage>(extraBufferCapacity = 16)
    public val engagementEvents: SharedFlow<SupportMessage> = mutableEngagement.asSharedFlow()
    // Popups waiting to be shown, capped at 8 entries by enqueuePopup.
    private val mutablePopups = MutableStateFlow<List<SupportMessage>>(emptyList())
    public val pendingPopups: StateFlow<List<SupportMessage>> = mutablePopups.asStateFlow()
    // Owners able to host a popup. attachPopupHost skips an owner already listed, and
    // detachPopupHost removes by identity.
    internal val popupHosts = MutableStateFlow<List<Any>>(emptyList())
    internal val manualPopup = MutableStateFlow<Long?>(null)
    internal fun attachPopupHost(owner: Any) { if (owner !in popupHosts.value) popupHosts.value = popupHosts.value + owner }
    internal fun detachPopupHost(owner: Any) { popupHosts.value = popupHosts.value.filter { it !== owner } }

    // Null exactly when configuration is null. start relies on this when it reads tokenKey!! after
    // checking configuration.
    internal val tokenKey = configuration?.let { supportTokenKey(it, scope) }
    private val popupSeenKey = tokenKey?.let { "$it.popup.shown" }
    // Popup ids already shown, read once from the store as a comma-separated list. Entries that
    // are not numbers are dropped, and only the last 500 are kept. A missing configuration or a
    // store error gives an empty set. toMutableSet keeps insertion order, which lets
    // markPopupPresented treat first() as the oldest id.
    private val shownPopups by lazy {
        runCatching { popupSeenKey?.let(store::getString) }.getOrNull().orEmpty()
            .split(',')
            .mapNotNull(String::toLongOrNull)
            .takeLast(500)
            .toMutableSet()
    }
    // The live client, or null while disconnected. closeClient nulls this before closing, so the
    // closing client is no longer reachable through it.
    internal var client: CustomerSupportClient? = null
    // Bumped by start, stop and closeClient. The start listener and each watchdog capture a value
    // of it and compare against it to detect a newer connection.
    internal var generation = 0
    internal var visible = false
    internal var disposed = false
    public val server: String get() = configuration?.server.orEmpty()
    internal val configurationOrNull: CustomerSupportConfiguration? get() = configuration
    // Request id of the draft being sent. It survives a failed send, so resending the same text
    // reuses it, and changeDraft clears it when the text changes.
    internal var pendingId: String? = null
    // Request id of the quick reply in actionContent. It is reused only while the same content is
    // retried.
    internal var actionId: String? = null
    private var actionContent: String? = null
    // videoId and uploadedVideo hold the request id of the current video and the remote result of
    // its upload. Once uploadedVideo is set, sendVideo skips the upload and only sends.
    internal var videoId: String? = null
    internal var uploadedVideo: String? = null
    // One running job per request id. Removing an entry and cancelling it is how callers stop
    // waiting for an acknowledgement.
    internal val watchdogs = mutableMapOf<String, Job>()

    internal var authRecoveryAttempted = false
    internal var imageId: String? = null
    internal var uploadedImage: String? = null
    internal val notifiedIds = mutableSetOf<Long>()

    // After dispose this returns the closed repository. Otherwise it builds one lazily from the
    // configured server and image downloader.
    internal val images: SupportImageRepository
        get() {
            if (disposed) return disposedImages
            return imageRepository ?: SupportImageRepository(viewModelScope, configuration?.server.orEmpty(), configuration?.imageDownloader).also { imageRepository = it }
        }

    internal fun enqueuePopup(message: SupportMessage) {
        val configuration = this.configuration
        // Returns unless popups are enabled, the id and sequence are positive, the message is
        // incoming and unexpired, and its id is neither already shown nor already queued. The loop
        // below appends with compare-and-set and retries if the list changed in the meantime. With
        // 8 queued, it keeps entry 1 and the last 6, then appends, giving 8 again. With 3 queued,
        // it just appends.
        if (configuration?.popupEnabled != true || message.id <= 0 || message.sequence <= 0 || message.outgoing || message.payload?.expired(currentEpochSeconds()) == true || message.id in shownPopups || mutablePopups.value.any { it.id == message.id }) return
        // Keep the queue bounded: the oldest entry plus the most recent ones.
        while (true) { val current = mutablePopups.value; val bounded = if (current.size >= 8) current.take(1) + current.takeLast(6) else current; if (mutablePopups.compareAndSet(current, bounded + message)) return }
    }

    // Only records ids that are still queued, so dismissPopup must call this before removing the
    // entry. A repeated id returns early without rewriting the store.
    public fun markPopupPresented(id: Long) {
        if (mutablePopups.value.any { it.id == id }) {
            if (!shownPopups.add(id)) return
            // Example: a 501st id evicts the oldest entry. The whole set is then saved as a
            // comma-joined string, and store errors are ignored.
            while (shownPopups.size > 500) shownPopups.remove(shownPopups.first())
            runCatching { popupSeenKey?.let { store.putString(it, shownPopups.joinToString(",")) } }
        }
    }

    // Reopens a popup from the chat history, whether or not it was shown before. It returns false
    // if disposed, if the id is not in the messages, or if the message cannot be shown.
    public fun openPopupFromHistory(id: Long): Boolean {
        if (disposed) return false
        val message = state.value.messages.firstOrNull { it.id == id } ?: return false
        // The != false test rejects both an expired payload and a missing one, so only popups with
        // a live payload reopen.
        if (message.type != "popup" || message.outgoing || message.payload?.expired(currentEpochSeconds()) != false) return false
        // Moves the message to the front of the queue and drops any other copy with the same id.
        while (true) { val current = mutablePopups.value; if (mutablePopups.compareAndSet(current, listOf(message) + current.filterNot { it.id == id })) break }
        manualPopup.value = id
        return true
    }

    // Clearing manualPopup only when it matches leaves a different hand-opened popup in place.
    public fun dismissPopup(id: Long) {
        if (manualPopup.value == id) manualPopup.value = null
        markPopupPresented(id)
        while (true) { val current = mutablePopups.value; if (mutablePopups.compareAndSet(current, current.filterNot { it.id == id })) break }
    }

    // One watchdog per request id; re-watching the same id cancels the earlier one. The captured
    // generation makes a watchdog started before a reconnect do nothing. Watchdog waits as long as
    // the client's own timeouts for that step.
    internal fun watch(id: String, upload: Boolean = false) {
        // Cancels the previous watchdog for this id before starting another one.
        watchdogs.remove(id)?.cancel()
        val watchGeneration = generation
        // Runs in viewModelScope, so shutdown's cancelChildren and dispose's cancel also stop it.
        watchdogs[id] = viewModelScope.launch {
            try {
                Watchdog(this@CustomerSupportViewModel, upload, id, watchGeneration)
            } catch (_: CancellationException) { /* Superseded by an acknowledgement or shutdown. */ }
        }
    }
    // chooseImage captures this value, and only shutdown bumps it. An image picked after a
    // shutdown is therefore dropped.
    private var pickerGeneration = 0
    // Captured from the client when a video pick starts. It is used to release videos that are
    // replaced, rejected or stale, even after that client is closed.
    private var releasePreparedVideo: ((CustomerSupportVideo) -> Unit)? = null
    // chooseVideo and cancelVideoSelection bump this. A pick finishing under an older value is
    // released instead of attached.
    internal var videoGeneration = 0
    private var videoJob: Job? = null

    // Sets visible even without a configuration. That flag gates every send.
    public fun start() {
        if (disposed) return
        visible = true
        val configuration = this.configuration ?: return
        // A bad server address fails at once and builds no client.
        if (!isValidSupportServer(configuration.server)) { update { it.copy(connection = "disconnected", ready = false, error = "客服地址配置有误，请通过意见反馈联系我们") }; return }
        // An expired session stays down until renewSession clears the flag.
        if (state.value.sessionExpired) return
        // An existing client is refreshed rather than rebuilt, and the generation is left
        // unchanged.
        client?.let { it.refresh(); return }
        // The listener gets this generation, so its callbacks can be ignored after a later stop or
        // reconnect.
        val connectionGeneration = ++generation
        update { it.copy(connection = "connecting", ready = false, error = null) }
        // Any exception from the store, the factory or connect tears the attempt down through stop
        // and closeClient and shows a connection error.
        try {
            val token = store.getString(tokenKey!!)
            val listener = CustomerSupportStartListener(connectionGeneration, this, configuration)
            client = factory(configuration.copy(visitorToken = token), listener)
            // Voice and video support are read from the new client before connect is called.
            update { it.copy(voiceSupported = client?.supportsVoice == true, videoSupported = client?.supportsVideo == true) }
            client?.connect()
        } catch (exception: Exception) { stop(); closeClient(); update { it.copy(connection = "disconnected", ready = false, error = "暂时无法连接客服，请稍后重试") } }
    }

    public fun stop() {
        visible = false
        // With an externally managed connection, only status and online are cleared. The client,
        // the generation and the in-flight flags stay as they were.
        if (configuration?.manageConnectionExternally == true) { update { it.copy(status = "", online = false) }; return }
        generation++
        closeClient()
        update { current ->
            val deliveryUnknown = current.videoDeliveryUnknown || current.sendingVideo
            // An existing video error is kept. Otherwise a confirmed, still-attached video gets a
            // retry message.
            val videoError = current.videoError ?: if (current.video != null && current.videoConfirmed) "视频已保留，请重试发送" else null
            // All busy flags are cleared. Each voice entry that was sending becomes
            // delivery-unknown with an unconfirmed message. Other entries get a kept-for-retry
            // message, unless they already carry an error.
            current.copy(connection = "disconnected", ready = false, status = "", online = false, sending = false, sendingAction = false, uploadingImage = false, sendingImage = false, uploadingVideo = false, sendingVideo = false, videoError = videoError, videoDeliveryUnknown = deliveryUnknown)
                .withVoiceMessages(current.voiceMessages.map { voice -> voice.copy(uploading = false, sending = false, error = voice.error ?: if (voice.sending) "语音发送未确认，可重试确认" else "语音已保留，请重试发送", deliveryUnknown = voice.deliveryUnknown || voice.sending) })
        }
    }
    // Cancels every watchdog so none of them reports on the closed connection.
    private fun closeClient() { generation++; watchdogs.values.forEach(Job::cancel); watchdogs.clear(); val closing = client; client = null; closing?.close() }
    // Bumping pickerGeneration and cancelling the video pick first makes late picker results drop
    // out. cancelChildren then stops all remaining coroutines before the image repository is
    // closed.
    public fun shutdown() { pickerGeneration++; cancelVideoSelection(); releaseCurrentVideo(); visible = false; closeClient(); viewModelScope.coroutineContext.cancelChildren(); imageRepository?.close(); imageRepository = null; mutablePopups.value = emptyList(); manualPopup.value = null; update { it.copy(connection = "disconnected", ready = false, status = "", online = false, sending = false, sendingAction = false, image = null, pickingImage = false, uploadingImage = false, sendingImage = false, voice = null, uploadingVoice = false, sendingVoice = false, voiceError = null, voiceMessages = emptyList(), video = null, pickingVideo = false, videoConfirmed = false, uploadingVideo = false, sendingVideo = false, videoError = null, videoSent = false) } }
    // Called by the ViewModel framework when the owner is cleared.
    override fun onCleared() { dispose() }
    // disposed is set before shutdown, so shutdown's final update is a no-op. The state is instead
    // replaced directly with a fresh one, and then the scope is cancelled.
    public fun dispose() { if (disposed) return; disposed = true; shutdown(); mutableState.value = CustomerSupportUiState(configured = configuration != null); viewModelScope.cancel() }
    // With no client, this falls back to a full start.
    public fun refreshConnection() { client?.refresh() ?: start() }

    public fun changeDraft(value: String) {
        // Edits are ignored while a send is pending or past 8000 characters.
        if (state.value.sending || value.length > 8000) return
        // New text needs a new request id. Unchanged text keeps the id, so a retry is recognised
        // as the same message.
        if (value != state.value.draft) pendingId = null
        update { it.copy(draft = value, sendError = if (value != it.draft) null else it.sendError) }
    }

    public fun send() {
        val current = state.value
        val activeClient = client
        // Requires a visible, ready, unexpired session, no other send or upload in flight, and a
        // non-blank draft.
        if (activeClient == null || !visible || !current.ready || current.sending || current.sendingAction || current.uploadingVoice || current.sendingVoice || current.uploadingImage || current.sendingImage || current.uploadingVideo || current.sendingVideo || current.sessionExpired || current.draft.isBlank()) return
        val identifier = pendingId ?: requestId().also { pendingId = it }
        // An oversized id is dropped so that the next attempt draws a fresh one.
        if (supportRequestIdTooLong(identifier)) { pendingId = null; update { it.copy(sending = false, sendError = "消息标识超出长度限制，请修改后重新发送") }; return }
        update { it.copy(sending = true, sendError = null) }
        // The watchdog is started before the client call. On an exception, the draft and pendingId
        // are kept for a resend.
        try { watch(identifier); activeClient.send(current.draft.trim(), identifier) } catch (exception: Exception) { update { it.copy(sending = false, sendError = "发送未确认，消息已保留；可重新发送") } }
    }

    // Only reaches the client while the UI is visible and the connection is ready.
    public fun markRead() { if (visible && state.value.ready) client?.markRead() }
    public fun sendQuickReply(content: String) {
        val current = state.value
        val activeClient = client
        if (activeClient == null || !visible || !current.ready || current.sessionExpired || current.sending || current.sendingAction || current.uploadingVoice || current.sendingVoice || current.uploadingImage || current.sendingImage || current.uploadingVideo || current.sendingVideo || content.isBlank()) return
        // Example: tapping "A" twice reuses one id, and tapping "B" next draws a new one.
        if (content != actionContent) actionId = null
        actionContent = content
        val identifier = actionId ?: requestId().also { actionId = it }
        if (supportRequestIdTooLong(identifier)) { actionId = null; update { it.copy(sendingAction = false, actionError = "消息标识超出长度限制，请点击重试") }; return }
        update { it.copy(sendingAction = true, actionError = null) }
        try { watch(identifier); activeClient.send(content, identifier) } catch (exception: Exception) { update { it.copy(sendingAction = false, actionError = "请求未确认，请点击重试") } }
    }

    // Resends the last quick reply, which reuses its id because the content matches.
    public fun retryQuickReply() { actionContent?.let(::sendQuickReply) }
    // After a quick reply finishes, this retries an image and then a video that were confirmed
    // while the reply blocked them.
    internal fun completeActionSend() { actionId = null; actionContent = null; update { it.copy(sendingAction = false, actionError = null) }; sendConfirmedImageIfReady(); sendConfirmedVideoIfReady() }

    public fun reconnect() {
        // Read before stop, because stop clears these flags.
        val videoWasUploading = state.value.uploadingVideo
        val videoWasSent = state.value.sendingVideo
        stop()
        closeClient()
        // Marks an interrupted video. A send that was cut off becomes delivery-unknown, while an
        // interrupted upload is just kept for retry.
        if (videoWasUploading || videoWasSent) update { updated -> updated.copy(uploadingVideo = false, sendingVideo = false, videoError = if (videoWasSent) "视频发送未确认，可重试确认" else "视频已保留，请重试发送", videoDeliveryUnknown = updated.videoDeliveryUnknown || videoWasSent) }
        // closeClient above makes sure start builds a new client, even when stop returned early
        // for an externally managed connection.
        start()
    }

    public fun chooseVideo() {
        val current = state.value
        val activeClient = client ?: return
        // Needs a client that supports video, and no other pick, attachment or send in progress.
        if (disposed || !activeClient.supportsVideo || current.pickingVideo || current.video != null || current.pickingImage || current.image != null || current.sessionExpired || current.uploadingVideo || current.sendingVideo || current.sending || current.sendingAction || current.uploadingVoice || current.sendingVoice) return
        val selectionGeneration = ++videoGeneration
        releasePreparedVideo = activeClient::releaseVideo
        update { it.copy(pickingVideo = true, videoProgress = 0f, videoError = null, videoSent = false) }
        videoJob = viewModelScope.launch {
            try {
                // 900_000 ms is 15 minutes.
                val picked = withTimeout(900_000L) { VideoPick(this@CustomerSupportViewModel, selectionGeneration) }
                if (picked != null) {
                    // Attaches only if nothing disposed the model or started a newer pick
                    // meanwhile. Otherwise the video is released through the client that started
                    // the pick.
                    if (!disposed && videoGeneration == selectionGeneration) {
                        update { it.copy(pickingVideo = false, compressingVideo = false, videoSent = false) }
                        attachVideo(picked)
                        // Confirms right away only if attachVideo accepted this exact object,
                        // because it may have rejected or released it.
                        if (state.value.video === picked) confirmVideoSend()
                    } else {
                        activeClient.releaseVideo(picked)
                    }
                }
            } catch (exception: CancellationException) {
                // Rethrown so that coroutine cancellation is not reported as a video error.
                throw exception
            } catch (exception: Exception) {
                if (!disposed && videoGeneration == selectionGeneration) update { it.copy(videoError = exception.message?.takeIf(String::isNotBlank) ?: "视频压缩失败，请重新选择") }
            } finally {
                // Skipped when a newer pick owns the flags, so that pick's progress is not reset.
                if (videoGeneration == selectionGeneration) update { it.copy(pickingVideo = false, compressingVideo = false, videoSent = false) }
            }
        }
    }

    // The generation bump makes any pick still finishing release its result instead of attaching
    // it.
    public fun cancelVideoSelection() { ++videoGeneration; videoJob?.cancel(); videoJob = null; update { it.copy(pickingVideo = false, compressingVideo = false, videoProgress = 0f, videoConfirmed = false, videoSent = false) } }

    // Every rejected or replaced video is handed back through releasePreparedVideo, so prepared
    // files are freed.
    public fun attachVideo(video: CustomerSupportVideo) {
        if (disposed) { releasePreparedVideo?.invoke(video); return }
        // A size at or above SUPPORT_VIDEO_MAX_BYTES gets the too-large message. Any other invalid
        // video gets the generic failure.
        if (!validPreparedSupportVideo(video)) { releasePreparedVideo?.invoke(video); update { it.copy(videoError = if (video.byteCount >= SUPPORT_VIDEO_MAX_BYTES) "视频太大，无法发送，请选择压缩后小于 50MB 的视频" else "视频压缩失败，请重新选择") }; return }
        // While the current video is uploading or sending, a new one is released and the current
        // one is kept.
        if (state.value.uploadingVideo || state.value.sendingVideo) { releasePreparedVideo?.invoke(video); return }
        state.value.video?.let { releasePreparedVideo?.invoke(it) }
        // A new video starts with no request id and no uploaded copy, so it is uploaded under a
        // fresh id.
        videoId = null
        uploadedVideo = null
        update { it.copy(video = video, videoConfirmed = false, videoError = null, videoDeliveryUnknown = false) }
    }

    public fun confirmVideoSend() { if (state.value.video != null && !state.value.sessionExpired) { update { it.copy(videoConfirmed = true) }; sendConfirmedVideoIfReady() } }
    // Does nothing while a video error is showing.
    internal fun sendConfirmedVideoIfReady() { if (state.value.videoConfirmed && state.value.videoError == null) sendVideo() }

    public fun sendVideo() {
        val current = state.value
        val prepared = current.video ?: return
        val activeClient = client ?: return
        // Re-checks the file before each attempt, because it may have become unusable since it was
        // attached.
        if (!validPreparedSupportVideo(prepared)) { update { it.copy(videoError = if (prepared.byteCount >= SUPPORT_VIDEO_MAX_BYTES) "视频太大，无法发送，请选择压缩后小于 50MB 的视频" else "视频文件不可用，请重新选择") }; return }
        if (!visible || !current.ready || !activeClient.supportsVideo || current.sessionExpired || current.uploadingVideo || current.sendingVideo || current.sending || current.sendingAction || current.uploadingImage || current.sendingImage || current.uploadingVoice || current.sendingVoice) return
        val identifier = videoId ?: requestId().also { videoId = it }
        if (supportRequestIdTooLong(identifier)) { update { it.copy(videoError = "消息标识超出长度限制，请重新选择") }; return }
        val reusable = uploadedVideo
        // Example: the first attempt uploads. If the upload finished but the send failed, the next
        // attempt sends the stored upload directly.
        update { it.copy(videoConfirmed = true, uploadingVideo = reusable == null, sendingVideo = reusable != null, videoError = null, videoDeliveryUnknown = false) }
        try {
            val uploading = reusable == null
            watch(identifier, upload = uploading)
            if (reusable == null) activeClient.uploadVideo(prepared, identifier) else activeClient.sendVideo(reusable, identifier)
        } catch (exception: Exception) {
            // A failed client call stops its watchdog. Delivery is unknown only when a send, not
            // an upload, was attempted.
            watchdogs.remove(identifier)?.cancel()
            update { it.copy(uploadingVideo = false, sendingVideo = false, videoError = exception.message ?: "视频发送失败，请重试", videoDeliveryUnknown = reusable != null) }
        }
    }

    // Ignored while the video is in flight, so an unconfirmed delivery cannot be dropped.
    public fun removeVideo() { if (!state.value.uploadingVideo && !state.value.sendingVideo) completeVideoSend() }

    public fun playVideo(message: SupportMessage): Boolean {
        if (disposed || parseMediaPayload(message.content)?.type != "video") return false
        // Any throwable from the client, and a missing client, both report false.
        return try { client?.playVideo(message.content, message.outgoing) == true } catch (_: Throwable) { false }
    }

    // Cancels the watchdog of the current video and hands the prepared file back to the client.
    private fun releaseCurrentVideo() {
        videoId?.let { watchdogs.remove(it)?.cancel() }
        state.value.video?.let { releasePreparedVideo?.invoke(it) }
        videoId = null
        uploadedVideo = null
    }

    internal fun completeVideoSend() { releaseCurrentVideo(); update { it.copy(video = null, videoConfirmed = false, uploadingVideo = false, sendingVideo = false, videoError = null, videoDeliveryUnknown = false, videoSent = false) } }

    public fun chooseImage() {
        if (disposed) return
        // Captured before the picker runs, so a shutdown in the meantime can be detected.
        val selectionGeneration = pickerGeneration
        val current = state.value
        // Needs only a configuration, not a connection, so an image can be picked before the
        // client is ready.
        if (!current.configured || current.pickingImage || current.image != null || current.pickingVideo || current.video != null || current.sending || current.sendingAction || current.uploadingVoice || current.sendingVoice || current.sessionExpired) return
        update { it.copy(pickingImage = true, imageError = null) }
        // The finally block always clears pickingImage, including on cancellation.
        viewModelScope.launch {
            try {
                // 120_000 ms is 2 minutes.
                val picked = withTimeout(120_000L) { imagePicker() }
                if (picked != null && !disposed && pickerGeneration == selectionGeneration) attachImage(picked)
            }
            catch (exception: CancellationException) { throw exception }
            catch (exception: Exception) { if (!disposed && pickerGeneration == selectionGeneration) update { it.copy(imageError = "图片读取失败，请重新选择") } }
            finally { update { it.copy(pickingImage = false) } }
        }
    }

    // A new image drops any earlier request id and uploaded copy, so it is uploaded under a fresh
    // id.
    public fun attachImage(image: CustomerSupportImage) {
        if (disposed) return
        imageId = null
        uploadedImage = null
        update { it.copy(image = image, imageConfirmed = false, imageMessageId = null, imageError = null) }
    }

    public fun removeImage() {
        // Refused while the image is uploading or sending.
        if (state.value.uploadingImage || state.value.sendingImage) return
        imageId = null
        uploadedImage = null
        update { it.copy(image = null, imageConfirmed = false, imageMessageId = null, imageError = null) }
    }

    // Ignored if the image is already confirmed, so repeated taps do not send twice.
    public fun confirmImageSend() { if (state.value.image != null && !state.value.imageConfirmed && !state.value.sessionExpired) { update { it.copy(imageConfirmed = true) }; sendConfirmedImageIfReady() } }
    internal fun completeImageSend() { imageId = null; uploadedImage = null; update { it.copy(image = null, imageConfirmed = false, imageMessageId = null, uploadingImage = false, sendingImage = false, imageError = null) } }
    // Does nothing while an image error is showing.
    internal fun sendConfirmedImageIfReady() { val current = state.value; if (current.imageConfirmed && current.imageError == null) sendImage() }

    public fun sendImage() {
        val current = state.value
        val prepared = current.image ?: return
        val activeClient = client ?: return
        if (!visible || !current.ready || current.sessionExpired || current.sending || current.sendingAction || current.uploadingVoice || current.sendingVoice || current.uploadingImage || current.sendingImage || current.uploadingVideo || current.sendingVideo) return
        // The id is kept across failures, so a retry reuses it. An oversized id is cleared so the
        // next attempt draws a new one.
        val identifier = imageId ?: requestId().also { imageId = it }
        if (supportRequestIdTooLong(identifier)) {
            imageId = null
            update { it.copy(imageError = "消息标识超出长度限制，请重试") }
            return
        }
        // imageMessageId is exposed before the client call, so the UI can link the pending image
        // to its request.
        update { it.copy(imageConfirmed = true, imageMessageId = identifier, imageError = null) }
        try {
            // With no uploaded copy, the image is uploaded first. Otherwise the stored upload is
            // sent under the same id.
            val reusable = uploadedImage
            if (reusable == null) {
                update { it.copy(uploadingImage = true) }
                watch(identifier, upload = true)
                activeClient.uploadImage(prepared, identifier)
            } else {
                update { it.copy(sendingImage = true) }
                watch(identifier)
                activeClient.sendImage(reusable, identifier)
            }
        } catch (exception: Exception) {
            // Leaves the image, its id and any uploaded copy in place for a retry.
            update { it.copy(uploadingImage = false, sendingImage = false, imageError = "图片发送未确认，请重试") }
        }
    }

    public fun sendVoice(voice: CustomerSupportVoice? = null) {
        if (disposed) return
        if (voice != null) {
            // Validation errors return before anything is queued.
            if (!validSupportVoice(voice)) { update { it.copy(voiceError = "请录制 1–60 秒语音（不超过 2 MB）") }; return }
            if (!state.value.voiceSupported) { update { it.copy(voiceError = "请升级客服语音桥接") }; return }
            if (!state.value.canRecordVoice) { update { it.copy(voiceError = it.voiceOutboxFullMessage) }; return }
            val identifier = requestId()
            // A fresh id that is too long, or already used by a queued voice, is rejected rather
            // than risking two entries with one id.
            if (supportRequestIdTooLong(identifier) || state.value.voiceMessages.any { it.clientMessageId == identifier }) { update { it.copy(voiceError = "语音消息标识无效，请重新录音") }; return }
            // The recording is queued first, so it is kept even if the immediate send cannot
            // start.
            changeVoices { voices -> voices + SupportPendingVoice(identifier, voice) }
            retryVoice(identifier)
            return
        }
        // Called without a recording, this retries the most recently queued voice.
        state.value.voiceMessages.lastOrNull()?.let { retryVoice(it.clientMessageId) }
    }

    public fun retryVoice(clientMessageId: String) {
        if (disposed) return
        val current = state.value
        val record = current.voiceMessages.firstOrNull { it.clientMessageId == clientMessageId } ?: return
        // An entry already uploading or sending is left alone.
        if (record.uploading || record.sending) return
        val activeClient = client
        // When sending is not possible now, the entry stays queued with a retry hint instead of
        // failing.
        if (activeClient == null || !visible || !current.ready || !current.voiceSupported || current.sessionExpired || current.sending || current.sendingAction || current.uploadingImage || current.sendingImage || current.uploadingVoice || current.sendingVoice || current.uploadingVideo || current.sendingVideo) {
            changeVoice(clientMessageId) { it.copy(error = "语音已保留，连接就绪后请重试发送") }
            return
        }
        changeVoice(clientMessageId) { it.copy(error = null) }
        try {
            // Voice is sent in two phases. It is uploaded under its client message id, then the
            // uploaded content is sent under the same id.
            val remoteObject = record.uploadedContent
            if (remoteObject == null) {
                changeVoice(clientMessageId) { it.copy(uploading = true, deliveryUnknown = false) }
                watch(clientMessageId, upload = true)
                activeClient.uploadVoice(record.recording, clientMessageId)
            } else {
                changeVoice(clientMessageId) { it.copy(sending = true) }
                watch(clientMessageId)
                activeClient.sendVoice(remoteObject, clientMessageId)
            }
        } catch (exception: Exception) {
            // The failed phase decides the message. Delivery is marked unknown only when a send of
            // uploaded content failed and supportDeliveryUnknown agrees.
            watchdogs.remove(clientMessageId)?.cancel()
            changeVoice(clientMessageId) {
                val message = exception.message.orEmpty()
                it.copy(uploading = false, sending = false, error = if (it.uploadedContent == null) friendlyVoiceUploadError(message, 0) else friendlyVoiceSendError(message, 0), deliveryUnknown = it.uploadedContent != null && supportDeliveryUnknown(0, message))
            }
        }
    }

    // Removes the newest queued voice, if any.
    public fun removeVoice() { state.value.voiceMessages.lastOrNull()?.let { removeVoice(it.clientMessageId) } }
    public fun removeVoice(clientMessageId: String) {
        val voice = state.value.voiceMessages.firstOrNull { it.clientMessageId == clientMessageId }
        // Entries that are uploading or sending are kept, so an unconfirmed delivery is not lost.
        if (voice != null && !voice.uploading && !voice.sending) completeVoiceSend(clientMessageId)
    }
    // Also cancels the watchdog under that id.
    internal fun completeVoiceSend(clientMessageId: String) { watchdogs.remove(clientMessageId)?.cancel(); changeVoices { voices -> voices.filterNot { it.clientMessageId == clientMessageId } } }

    // Only the entry with a matching id is transformed; the others are kept as they are.
    internal fun changeVoice(clientMessageId: String, transform: (SupportPendingVoice) -> SupportPendingVoice) = changeVoices { voices -> voices.map { if (it.clientMessageId == clientMessageId) transform(it) else it } }
    private fun changeVoices(transform: (List<SupportPendingVoice>) -> List<SupportPendingVoice>) { update { current -> current.withVoiceMessages(transform(current.voiceMessages)) } }
    // Derives the single-voice fields from the queue. The last entry supplies voice and
    // voiceError, and the busy flags are true if any entry is busy.
    private fun CustomerSupportUiState.withVoiceMessages(values: List<SupportPendingVoice>): CustomerSupportUiState = copy(
        voiceMessages = values,
        voice = values.lastOrNull()?.recording,
        uploadingVoice = values.any { it.uploading },
        sendingVoice = values.any { it.sending },
        voiceError = values.lastOrNull()?.error,
    )

    // Video work is cancelled and released before the connection closes, so no video callback
    // reaches the new session.
    public fun renewSession() {
        cancelVideoSelection()
        releaseCurrentVideo()
        stop()
        closeClient()
        try {
            // Removing the stored token makes the following start connect without the old visitor
            // token.
            tokenKey?.let(store::remove)
            pendingId = null
            actionId = null
            actionContent = null
            imageId = null
            uploadedImage = null
            update {
                it.copy(ready = false, messages = emptyList(), actionError = null, error = null, sessionExpired = false, imageMessageId = null, imageError = null, unreadCount = 0, voice = null, voiceError = null, voiceMessages = emptyList(), video = null, videoConfirmed = false, uploadingVideo = false, sendingVideo = false, videoError = null, videoDeliveryUnknown = false)
            }
            // Any exception from the store or start is shown as a reset failure, with the cleared
            // state left in place.
            start()
        } catch (exception: Exception) {
            update { it.copy(error = "客服会话重置失败，请重试") }
        }
    }

    // Does nothing after dispose.
    internal fun update(transform: (CustomerSupportUiState) -> CustomerSupportUiState) {
        if (disposed) return
        while (true) {
            val current = mutableState.value
            // Compare-and-set retries when another writer won. transform may then run more than
            // once, so it must only build a new state from the one it is given.
            if (mutableState.compareAndSet(current, transform(current))) return
        }
    }

}
