// Stand-in for the help-desk server the support chat (com.dranotia.visitor.PwVisitorClient) talks
// to, used only by tests. Written from the app's client calls; it is not the real service. It runs
// on loopback, keeps everything in memory, and answers every call from that state. Errors are
// `{"error": "..."}` with an HTTP status; an unknown or expired Bearer token gets 401.
package com.rennefen.recovery.stubs.helpdesk

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.SecureRandom
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class HelpDeskServer(
    /** When not empty, register must carry this `X-Widget-Key` header. */
    val widgetKey: String = "",
    /** Messages per page of GET /api/v1/visitor/messages. */
    val pageSize: Int = 50,
) {
    private class HelpDeskError(val status: Int, message: String) : Exception(message)

    private val lock = Any()
    private val random = SecureRandom()
    private var server: MockWebServer? = null
    private val visitorMap = linkedMapOf<Long, HelpDeskVisitor>()
    private val tokens = hashMapOf<String, Long>()
    private val conversations = linkedMapOf<Long, MutableList<HelpDeskMessage>>()
    private val mediaMap = linkedMapOf<String, HelpDeskMedia>()
    private val sockets = hashMapOf<Long, MutableList<WebSocket>>()
    private var visitorSequence = 0L
    private var conversationSequence = 0L
    private var messageSequence = 0L

    val visitors: List<HelpDeskVisitor> get() = synchronized(lock) { visitorMap.values.toList() }
    val messages: List<HelpDeskMessage> get() = synchronized(lock) { conversations.values.flatten() }
    val media: List<HelpDeskMedia> get() = synchronized(lock) { mediaMap.values.toList() }
    fun messages(conversationId: Long): List<HelpDeskMessage> = synchronized(lock) { conversations[conversationId].orEmpty().toList() }
    fun visitorByToken(token: String): HelpDeskVisitor? = synchronized(lock) { tokens[token]?.let(visitorMap::get) }
    fun unreadCount(conversationId: Long): Int = synchronized(lock) {
        visitorMap.values.firstOrNull { it.conversationId == conversationId }?.let(::unread) ?: 0
    }
    /** Open visitor sockets on [conversationId], so a test can wait for the client to connect. */
    fun socketCount(conversationId: Long): Int = synchronized(lock) {
        visitorMap.values.filter { it.conversationId == conversationId }.sumOf { sockets[it.id].orEmpty().size }
    }

    /** Starts on the loopback address and returns the base URL (no trailing slash). */
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val web = MockWebServer()
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        val loopback = InetAddress.getLoopbackAddress()
        web.start(loopback, port)
        server = web
        val host = loopback.hostAddress.let { if (it.contains(':')) "[$it]" else it }
        return "http://$host:${web.port}"
    }

    fun shutdown() {
        synchronized(lock) { sockets.values.flatten() }.forEach { it.close(1001, null) }
        server?.shutdown()
        server = null
    }

    /** Test-only: an agent's ("outbound") message, stored and pushed as new_message to the visitor's sockets. */
    fun postAgentReply(conversationId: Long, text: String, msgType: String = "text", payload: JsonObject? = null): HelpDeskMessage {
        val (message, frame, open) = synchronized(lock) {
            val visitor = visitorMap.values.firstOrNull { it.conversationId == conversationId }
                ?: throw IllegalArgumentException("unknown conversation $conversationId")
            val message = store(conversationId, "outbound", msgType, text, "agent", null, payload)
            val frame = frame("new_message", buildJsonObject {
                put("message", message.toJson()); put("unread_count", unread(visitor)); put("conversation_id", conversationId)
            })
            Triple(message, frame, sockets[visitor.id].orEmpty().toList())
        }
        open.forEach { it.send(frame) }
        return message
    }

    /** Test-only: the token stops being accepted, so the next authed call or socket handshake gets 401. */
    fun expireToken(token: String) {
        synchronized(lock) { tokens.remove(token) }
    }

    private fun handle(request: RecordedRequest): MockResponse = try {
        val path = request.requestUrl?.encodedPath ?: throw HelpDeskError(400, "请求无效")
        when {
            path.startsWith("/media/") -> { method(request, "GET"); media(path.removePrefix("/media/"), false) }
            path.startsWith("/media-thumbnail/") -> { method(request, "GET"); media(path.removePrefix("/media-thumbnail/"), true) }
            path == "/api/v1/visitor/register" -> { method(request, "POST"); json(register(request)) }
            path == "/ws/visitor" -> { method(request, "GET"); socket(authorize(request)) }
            path.startsWith("/api/v1/visitor/") -> {
                val route = routes[path.removePrefix("/api/v1/visitor/")] ?: throw HelpDeskError(404, "接口不存在")
                method(request, if (route.first) "GET" else "POST")
                val visitor = authorize(request)
                json(synchronized(lock) { route.second(visitorMap.getValue(visitor), request) })
            }
            else -> throw HelpDeskError(404, "接口不存在")
        }
    } catch (e: HelpDeskError) {
        json(buildJsonObject { put("error", e.message) }, e.status)
    }

    /** Authed routes under /api/v1/visitor/: name to (is GET, handler run under the lock). */
    private val routes: Map<String, Pair<Boolean, (HelpDeskVisitor, RecordedRequest) -> JsonObject>> = mapOf(
        "profile" to (false to { v, r -> profile(v, r) }),
        "messages" to (true to { v, r -> messagesPage(v, r) }),
        "send" to (false to { v, r -> send(v, r) }),
        "upload" to (false to { v, r -> upload(v, r, "image") }),
        "upload-voice" to (false to { v, r -> upload(v, r, "voice") }),
        "upload-video" to (false to { v, r -> upload(v, r, "video") }),
        "read" to (false to { v, r -> read(v, r) }),
        "me" to (true to { v, _ -> buildJsonObject { put("visitor_id", v.id); put("conversation_id", v.conversationId); put("unread_count", unread(v)) } }),
    )

    private fun register(request: RecordedRequest): JsonObject {
        if (widgetKey.isNotEmpty() && request.getHeader("X-Widget-Key") != widgetKey) throw HelpDeskError(403, "站点密钥错误")
        val body = body(request)
        if (body.string("source").isNullOrBlank() || body.string("platform").isNullOrBlank()) throw HelpDeskError(400, "注册失败：缺少 source 或 platform")
        return synchronized(lock) {
            val conversationId = ++conversationSequence
            conversations[conversationId] = mutableListOf()
            val visitor = HelpDeskVisitor(++visitorSequence, hex(24), conversationId, body)
            visitorMap[visitor.id] = visitor
            tokens[visitor.token] = visitor.id
            buildJsonObject { put("token", visitor.token); put("conversation_id", conversationId); put("visitor_id", visitor.id) }
        }
    }

    private fun profile(visitor: HelpDeskVisitor, request: RecordedRequest): JsonObject {
        visitorMap[visitor.id] = visitor.copy(profile = JsonObject(visitor.profile + body(request)))
        return buildJsonObject { put("visitor_id", visitor.id); put("conversation_id", visitor.conversationId) }
    }

    private fun messagesPage(visitor: HelpDeskVisitor, request: RecordedRequest): JsonObject {
        val since = request.requestUrl?.queryParameter("since_seq")?.let { it.toLongOrNull() ?: throw HelpDeskError(400, "since_seq 无效") } ?: 0L
        val remaining = conversations[visitor.conversationId].orEmpty().filter { it.seq > since }
        val page = remaining.take(pageSize)
        return buildJsonObject {
            put("conversation_id", visitor.conversationId)
            put("list", buildJsonArray { page.forEach { add(it.toJson()) } })
            put("next_seq", page.lastOrNull()?.seq ?: since)
            put("has_more", remaining.size > page.size)
            put("unread_count", unread(visitor))
        }
    }

    private fun send(visitor: HelpDeskVisitor, request: RecordedRequest): JsonObject {
        val body = body(request)
        val type = body.string("msg_type") ?: "text"
        if (type !in listOf("text", "image", "voice", "video")) throw HelpDeskError(400, "不支持的消息类型")
        val content = body.string("content")?.trim().orEmpty()
        if (content.isEmpty()) throw HelpDeskError(400, "消息内容非法")
        if (content.codePointCount(0, content.length) > 8000) throw HelpDeskError(400, "消息内容过长")
        val clientId = body.string("client_message_id")?.takeIf { it.isNotEmpty() }
        if (clientId != null && clientId.toByteArray(Charsets.UTF_8).size > 64) throw HelpDeskError(400, "client_message_id 过长")
        if (type != "text") {
            val label = mapOf("image" to "图片", "voice" to "语音", "video" to "视频").getValue(type)
            val media = runCatching { Json.parseToJsonElement(content).jsonObject }.getOrNull()
            val stored = media?.string("url")?.removePrefix("/media/")?.let(mediaMap::get)
            if (media?.string("type") != type || stored == null || stored.visitorId != visitor.id || stored.kind != type) throw HelpDeskError(400, "请先上传$label")
        }
        // A repeated client_message_id returns the message already stored for it.
        val message = conversations[visitor.conversationId].orEmpty().firstOrNull { clientId != null && it.direction == "inbound" && it.clientMessageId == clientId }
            ?: store(visitor.conversationId, "inbound", type, content, visitor.source.ifEmpty { "visitor" }, clientId, null)
        return buildJsonObject { put("message", message.toJson()) }
    }

    private fun upload(visitor: HelpDeskVisitor, request: RecordedRequest, kind: String): JsonObject {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: throw HelpDeskError(400, "请求体无效")
        val parts = hashMapOf<String, Pair<String?, ByteArray>>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1) ?: continue
                parts[name] = part.headers["Content-Type"] to part.body.readByteArray()
            }
        }
        val (type, bytes) = parts["file"] ?: throw HelpDeskError(400, "缺少文件")
        val mime = type?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        if (bytes.isEmpty()) throw HelpDeskError(400, "文件为空")
        val content = when (kind) {
            "image" -> {
                val extension = mapOf("image/jpeg" to "jpg", "image/png" to "png", "image/gif" to "gif")[mime] ?: throw HelpDeskError(400, "图片格式不支持")
                if (bytes.size > 10 * 1024 * 1024) throw HelpDeskError(413, "请求体过大")
                val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: throw HelpDeskError(400, "图片无效")
                val media = keep(visitor, kind, mime, extension, bytes)
                buildJsonObject { put("type", kind); put("url", media.url); put("width", image.width); put("height", image.height) }
            }
            "voice" -> {
                if (mime !in listOf("audio/mp4", "audio/x-m4a")) throw HelpDeskError(400, "语音格式不支持")
                if (bytes.size > 2 * 1024 * 1024) throw HelpDeskError(413, "请求体过大")
                val millis = parts["duration"]?.second?.toString(Charsets.UTF_8)?.trim()?.toLongOrNull()
                if (millis == null || millis !in 1_000L..60_000L) throw HelpDeskError(400, "语音时长须为 1–60 秒")
                val media = keep(visitor, kind, mime, "m4a", bytes)
                buildJsonObject { put("type", kind); put("url", media.url); put("duration", millis / 1000.0) }
            }
            else -> {
                if (mime != "video/mp4") throw HelpDeskError(400, "仅支持 MP4 视频")
                if (bytes.size >= 50_000_000) throw HelpDeskError(413, "请求体过大")
                val media = keep(visitor, kind, mime, "mp4", bytes)
                buildJsonObject { put("type", kind); put("url", media.url); put("size", bytes.size); put("mime", mime) }
            }
        }
        return buildJsonObject { put("content", content.toString()) }
    }

    private fun read(visitor: HelpDeskVisitor, request: RecordedRequest): JsonObject {
        val body = body(request)
        if ((body["conversation_id"] as? JsonPrimitive)?.longOrNull != visitor.conversationId) throw HelpDeskError(400, "会话不可用")
        val upTo = (body["up_to_seq"] as? JsonPrimitive)?.longOrNull?.takeIf { it >= 0 } ?: throw HelpDeskError(400, "up_to_seq 无效")
        val last = conversations[visitor.conversationId].orEmpty().lastOrNull()?.seq ?: 0L
        val next = visitor.copy(readSeq = maxOf(visitor.readSeq, minOf(upTo, last)))
        visitorMap[visitor.id] = next
        val count = unread(next)
        if (count != unread(visitor)) {
            val frame = frame("unread_update", buildJsonObject { put("unread_count", count); put("conversation_id", visitor.conversationId) })
            sockets[visitor.id].orEmpty().forEach { it.send(frame) }
        }
        return buildJsonObject { put("conversation_id", visitor.conversationId); put("up_to_seq", next.readSeq); put("unread_count", count) }
    }

    private fun socket(visitorId: Long): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { sockets.getOrPut(visitorId) { mutableListOf() }.add(webSocket) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { drop(webSocket); webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
        private fun drop(webSocket: WebSocket) { synchronized(lock) { sockets[visitorId]?.remove(webSocket) } }
    })

    private fun media(name: String, thumbnail: Boolean): MockResponse {
        val media = synchronized(lock) { mediaMap[name] } ?: throw HelpDeskError(404, "文件不存在")
        if (!thumbnail) return MockResponse().setHeader("Content-Type", media.mimeType).setBody(Buffer().write(media.bytes))
        if (media.kind != "image") throw HelpDeskError(404, "无缩略图")
        val (type, bytes) = thumbnailOf(media)
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }

    /** JPEG and PNG images wider or taller than 320 px are scaled down; anything else is served as stored. */
    private fun thumbnailOf(media: HelpDeskMedia): Pair<String, ByteArray> {
        val format = mapOf("image/jpeg" to "jpg", "image/png" to "png")[media.mimeType] ?: return media.mimeType to media.bytes
        val image = runCatching { ImageIO.read(ByteArrayInputStream(media.bytes)) }.getOrNull() ?: return media.mimeType to media.bytes
        val scale = 320.0 / maxOf(image.width, image.height)
        if (scale >= 1.0) return media.mimeType to media.bytes
        val small = BufferedImage(maxOf(1, (image.width * scale).toInt()), maxOf(1, (image.height * scale).toInt()),
            if (format == "png") BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        small.createGraphics().apply { drawImage(image, 0, 0, small.width, small.height, null); dispose() }
        val out = ByteArrayOutputStream()
        if (!ImageIO.write(small, format, out)) return media.mimeType to media.bytes
        return media.mimeType to out.toByteArray()
    }

    private fun store(conversationId: Long, direction: String, type: String, content: String, source: String, clientId: String?, payload: JsonObject?): HelpDeskMessage {
        val list = conversations.getValue(conversationId)
        val message = HelpDeskMessage(++messageSequence, conversationId, direction, type, content, source, (list.lastOrNull()?.seq ?: 0L) + 1, clientId, payload)
        list += message
        return message
    }

    private fun keep(visitor: HelpDeskVisitor, kind: String, mime: String, extension: String, bytes: ByteArray): HelpDeskMedia =
        HelpDeskMedia("visitor_${visitor.id}_${hex(12)}.$extension", visitor.id, kind, mime, bytes).also { mediaMap[it.name] = it }

    private fun unread(visitor: HelpDeskVisitor): Int =
        conversations[visitor.conversationId].orEmpty().count { it.direction == "outbound" && it.seq > visitor.readSeq }

    private fun authorize(request: RecordedRequest): Long {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        return synchronized(lock) { token?.let(tokens::get) } ?: throw HelpDeskError(401, "会话凭证已过期，请重新连接")
    }

    private fun method(request: RecordedRequest, expected: String) {
        if (request.method != expected) throw HelpDeskError(405, "不支持的请求方法")
    }

    private fun body(request: RecordedRequest): JsonObject =
        runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull() ?: throw HelpDeskError(400, "请求体无效")

    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun frame(type: String, data: JsonObject): String = buildJsonObject { put("type", type); put("data", data) }.toString()

    private fun json(body: JsonObject, status: Int = 200): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun hex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}

/** Starts the stand-in on the port given as the first argument (default 18790), prints its base URL and blocks. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 18790
    val helpDesk = HelpDeskServer()
    println(helpDesk.start(port))
    Runtime.getRuntime().addShutdownHook(Thread { helpDesk.shutdown() })
    Thread.currentThread().join()
}
