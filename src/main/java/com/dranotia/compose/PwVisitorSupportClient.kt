package com.dranotia.compose

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.dranotia.visitor.PwVideoActivity
import com.dranotia.visitor.PwVisitorClient
import com.dranotia.visitor.PwVisitorConfig
import com.dranotia.visitor.PwVisitorException
import com.dranotia.visitor.PwVisitorMessage
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject

/**
 * The [CustomerSupportClient] the Compose chat talks to, driving a [PwVisitorClient]: connection
 * states become "connecting"/"connected"/"disconnected", message lists and new messages are handed
 * on as JSON in the server's own field names, and every upload or send reports back through the
 * matching listener call with the request's id.
 */
class PwVisitorSupportClient(
    context: Context,
    configuration: CustomerSupportConfiguration,
    private val listener: CustomerSupportListener,
    callbackDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : CustomerSupportClient {
    private val appContext = context.applicationContext
    private val visitor = PwVisitorClient(
        PwVisitorConfig(
            server = configuration.server,
            widgetKey = configuration.widgetKey,
            nickname = configuration.nickname.orEmpty(),
            visitorToken = configuration.visitorToken,
            userNo = configuration.userNo,
            deviceId = configuration.deviceId,
            appId = configuration.appId,
            appName = configuration.appName,
            appVersion = configuration.appVersion,
            platform = configuration.platform ?: "android",
            osVersion = configuration.osVersion,
            deviceModel = configuration.deviceModel,
            packageName = configuration.packageName ?: appContext.packageName,
        ),
        object : PwVisitorClient.Listener {
            override fun onState(state: PwVisitorClient.State) = listener.onState(state.name.lowercase())
            override fun onMessages(messages: List<PwVisitorMessage>) =
                listener.onMessages(JSONArray().apply { messages.forEach { put(it.toJson()) } }.toString())
            override fun onNewMessage(message: PwVisitorMessage) = listener.onNewMessage(message.toJson().toString())
            override fun onUnreadCountChanged(count: Int) = listener.onUnreadCountChanged(count)
            override fun onAiEvent(type: String, content: String) = listener.onAIEvent(type, content)
            override fun onToken(token: String) = listener.onToken(token)
            override fun onError(error: Throwable) =
                listener.onError(error.message.orEmpty(), (error as? PwVisitorException)?.statusCode == 401)
            override fun onNotice(error: Throwable) = listener.onError(error.message.orEmpty(), false)
        },
        callbackDispatcher,
    ).also { it.configureVideoCache(appContext.cacheDir) }

    override val supportsVoice: Boolean get() = true
    override val supportsVideo: Boolean get() = true

    override fun connect() = visitor.connect()
    override fun refresh() = visitor.refresh()
    override fun markRead() = visitor.markRead()
    override fun close() { visitor.dispose() }

    override fun send(content: String, clientMessageId: String) =
        visitor.send(content, clientMessageId) { reportSend(clientMessageId, it) }

    override fun sendImage(content: String, clientMessageId: String) =
        visitor.sendImage(content, clientMessageId) { reportSend(clientMessageId, it) }

    override fun sendVoice(content: String, clientMessageId: String) =
        visitor.sendVoice(content, clientMessageId) { reportSend(clientMessageId, it) }

    override fun sendVideo(content: String, clientMessageId: String) =
        visitor.sendVideo(content, clientMessageId) { reportSend(clientMessageId, it) }

    override fun uploadImage(image: CustomerSupportImage, requestId: String) {
        val bytes = Base64.decode(image.base64, Base64.DEFAULT)
        visitor.uploadImage(bytes, image.mimeType) { result ->
            result.fold(
                { listener.onImageUploaded(requestId, it, "") },
                { listener.onImageUploaded(requestId, "", it.message.orEmpty().ifBlank { "图片上传失败" }) },
            )
        }
    }

    override fun uploadVoice(voice: CustomerSupportVoice, requestId: String) {
        val bytes = Base64.decode(voice.base64, Base64.DEFAULT)
        visitor.uploadVoice(bytes, voice.mimeType, voice.durationMillis) { result ->
            result.fold(
                { listener.onVoiceUploaded(requestId, it, "") },
                { listener.onVoiceUploadFailure(requestId, it.message.orEmpty(), it.statusCode()) },
            )
        }
    }

    override fun uploadVideo(video: CustomerSupportVideo, requestId: String) {
        visitor.uploadVideo(File(video.path)) { result ->
            result.fold(
                { listener.onVideoUploaded(requestId, it, "") },
                { listener.onVideoUploadFailure(requestId, it.message.orEmpty(), it.statusCode()) },
            )
        }
    }

    override fun playVideo(content: String, outgoing: Boolean): Boolean {
        val url = visitor.videoPlaybackUrl(content, outgoing) ?: return false
        appContext.startActivity(
            Intent(appContext, PwVideoActivity::class.java)
                .putExtra(PwVideoActivity.EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        return true
    }

    /** Deletes a prepared video, but only one the compressor wrote into this app's cache. */
    override fun releaseVideo(video: CustomerSupportVideo) {
        runCatching {
            val file = File(video.path).canonicalFile
            if (file.parentFile == appContext.cacheDir.canonicalFile && file.name.startsWith("pw-video-")) file.delete()
        }
    }

    private fun reportSend(clientMessageId: String, result: Result<PwVisitorMessage>) {
        result.fold(
            { listener.onSendResult(clientMessageId, "") },
            { listener.onSendFailure(clientMessageId, it.message.orEmpty(), it.statusCode()) },
        )
    }

    private fun Throwable.statusCode(): Int = (this as? PwVisitorException)?.statusCode ?: 0

    private fun PwVisitorMessage.toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("conversation_id", conversationId)
        .put("direction", direction)
        .put("msg_type", msgType)
        .put("content", content)
        .put("source", source)
        .put("msg_seq", seq)
        .apply {
            clientMessageId?.let { put("client_message_id", it) }
            payload?.let { payload ->
                put(
                    "payload",
                    JSONObject()
                        .put("title", payload.title)
                        .put("image_url", payload.imageUrl)
                        .put("background", payload.background)
                        .put("button_text", payload.buttonText)
                        .put("action", JSONObject().put("type", payload.actionType).put("url", payload.actionUrl))
                        .put("expire_ts", payload.expireTs)
                        .put("layout", payload.layout),
                )
            }
        }
}
