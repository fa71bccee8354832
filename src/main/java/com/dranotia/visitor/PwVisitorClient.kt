/*
 * Runs a visitor-side chat session. It registers or authenticates over HTTP, pages message history
 * into an in-memory map, then keeps the session in sync with a WebSocket plus a polling loop.
 * Message snapshots, unread counts, connection state and streamed AI events go to listeners and to
 * host callback properties. Mutable state is changed from coroutines launched on one scope that
 * runs on the callback dispatcher. An epoch counter, advanced by connect and closeInternal, is
 * captured by every async step and checked through valid(e), so work started for an older
 * connection stops instead of touching the current one.
 */
package com.dranotia.visitor

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The http client is used for every JSON request and for the WebSocket. The upload clients are
 * derived from it.
 */
class PwVisitorClient(
  private val config: PwVisitorConfig,
  listener: Listener,
  callbackDispatcher: CoroutineDispatcher,
  internal val http: OkHttpClient
) {
  /**
   * Builds a default client with a 20 s call timeout and a 25 s WebSocket ping interval. Callbacks
   * run on the main immediate dispatcher unless another is given.
   */
  constructor(
    config: PwVisitorConfig,
    listener: Listener,
    callbackDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
  ) : this(
    config, listener, callbackDispatcher,
    OkHttpClient.Builder()
      .callTimeout(20, TimeUnit.SECONDS)
      .pingInterval(25, TimeUnit.SECONDS)
      .build()
  )

  enum class State { DISCONNECTED, CONNECTING, CONNECTED }
  /**
   * Every method has an empty default, so an implementer overrides only what it needs. Each call
   * goes through notifyHost, so an exception a listener throws is logged rather than propagated.
   */
  interface Listener {
    fun onState(state: State) {}
    fun onMessages(messages: List<PwVisitorMessage>) {}
    fun onNewMessage(message: PwVisitorMessage) {}
    fun onSyncedMessages(messages: List<PwVisitorMessage>) {}
    fun onUnreadCountChanged(count: Int) {}
    fun onAiEvent(type: String, content: String) {}
    fun onToken(token: String) {}
    fun onError(error: Throwable) {}
    /** 网络、连接或登录恢复问题，不代表用户操作失败。 */
    fun onNotice(error: Throwable) {}
  }
  @Volatile var onNewMessage: ((PwVisitorMessage) -> Unit)? = null
  @Volatile var onSyncedMessages: ((List<PwVisitorMessage>) -> Unit)? = null
  @Volatile var onUnreadCountChanged: ((Int) -> Unit)? = null
  /**
   * Changed only through setUnread, so it is never negative.
   */
  @Volatile var unreadCount = 0
    private set
  /**
   * The trailing slash is stripped so paths can be appended directly. The require rejects
   * credentials, a query or a fragment, any of which would corrupt that concatenation.
   */
  private val base = config.server.trimEnd('/').toHttpUrl().also {
    require(it.username.isEmpty() && it.password.isEmpty() && it.query == null && it.fragment == null) { "Invalid server URL" }
  }
  /**
   * These are lazy copies of http with longer timeouts: 120 s per call for images and voice, and
   * 300 s for video.
   */
  private val uploadHttp by lazy { http.newBuilder().callTimeout(120, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build() }
  private val videoUploadHttp by lazy { http.newBuilder().callTimeout(300, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS).build() }
  internal var videoPlaybackCache: PwVideoPlaybackCache? = null
  fun configureVideoCache(cacheDir: File) { videoPlaybackCache = PwVideoPlaybackCache(cacheDir) }
  /**
   * Any failure yields null: non-JSON content, a type other than video, an unparsable URL or
   * embedded credentials. A relative url such as "/media/x" is prefixed with the server. Outgoing
   * videos prefer a cached local copy and fall back to the remote URL.
   */
  fun videoPlaybackUrl(content: String, outgoing: Boolean) = runCatching {
    val o = JSONObject(content); require(o.optString("type") == "video")
    val absolute = o.getString("url").let { if (it.startsWith("/")) config.server.trimEnd('/') + it else it }
    val url = absolute.toHttpUrl()
    require(url.username.isEmpty() && url.password.isEmpty())
    val remote = url.toString()
    if (outgoing) videoPlaybackCache?.localUrl(remote, o.optLong("size")) ?: remote else remote
  }.getOrNull()
  private fun notifyNewMessage(message: PwVisitorMessage) {
    notifyListeners("onNewMessage") { onNewMessage(message) }
    notifyHost("onNewMessage") { onNewMessage?.invoke(message) }
  }
  /**
   * Negative counts clamp to zero, so -3 becomes 0. Notifications fire only when the value
   * changes, so a server repeating the same count stays silent.
   */
  private fun setUnread(count: Int) {
    val next = count.coerceAtLeast(0)
    if (unreadCount != next) {
      unreadCount = next
      notifyListeners("onUnreadCountChanged") { onUnreadCountChanged(next) }
      notifyHost("onUnreadCountChanged") { onUnreadCountChanged?.invoke(next) }
    }
  }
  /**
   * Catches only Exception. Only the callback name and the exception class are logged.
   */
  private fun notifyHost(name: String, action: () -> Unit) {
    try {
      action()
    } catch (e: Exception) {
      Logger.getLogger(PwVisitorClient::class.java.name).log(Level.WARNING, "Host callback $name failed (${e::class.java.name})")
    }
  }
  /**
   * listeners is copy-on-write, so each pass iterates a snapshot. Adding or removing a listener
   * inside a callback does not alter the current pass.
   */
  private fun notifyListeners(name: String, action: Listener.() -> Unit) = listeners.forEach { l -> notifyHost(name) { l.action() } }
  /**
   * SupervisorJob keeps one failing child coroutine from cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + callbackDispatcher)
  private var active = false; private var connecting = false
  /**
   * bootstrapped becomes true once the first sync after connecting succeeds. retries indexes the
   * reconnect backoff table and is reset by connect.
   */
  internal var bootstrapped = false; private var disposed = false; private var epoch = 0; internal var retries = 0
  /**
   * A blank configured token counts as absent, which sends bootstrap down the registration path.
   */
  private var token = config.visitorToken?.takeIf { it.isNotBlank() }
  /**
   * conversationId 0 means no conversation is known yet. cursor is the last next_seq accepted from
   * the server.
   */
  private var conversationId = 0L; private var cursor = 0L
  /**
   * Keyed by message id, so re-delivered messages replace rather than duplicate. Snapshots are
   * sorted by seq in emit.
   */
  private val messages = linkedMapOf<Long, PwVisitorMessage>()
  private val listeners = CopyOnWriteArrayList<Listener>().apply { add(listener) }
  internal var socket: WebSocket? = null
  internal var reconnect: Job? = null; private var poll: Job? = null; private var syncJob: Job? = null; private var readJob: Job? = null
  /**
   * Serialises sync and markRead, so a read receipt never runs against a cursor that a page is in
   * the middle of updating.
   */
  private val syncMutex = Mutex()
  private var lastState: State? = null
  /**
   * The last conversation and seq acknowledged to the server, used by markRead to skip receipts
   * that add nothing.
   */
  private var lastReadConversation = 0L; private var lastReadSeq = 0L
  /**
   * Stays false until history has been paged through once. This keeps historical messages from
   * firing onNewMessage.
   */
  private var historyInitialized = false

  internal fun valid(e: Int) = active && !disposed && epoch == e
  internal fun emitState(state: State) {
    if (lastState != state) {
      lastState = state
      notifyListeners("onState") { onState(state) }
    }
  }

  /**
   * addIfAbsent ignores duplicates. The current state and a sorted snapshot are replayed to the
   * new listener only. The replay is skipped if the listener was removed, or the client disposed,
   * before the launched block runs.
   */
  fun addListener(listener: Listener) {
    if (!listeners.addIfAbsent(listener)) return
    scope.launch {
      if (!disposed && listeners.contains(listener)) {
        notifyHost("onState") { listener.onState(lastState ?: State.DISCONNECTED) }
        notifyHost("onMessages") { listener.onMessages(messages.values.sortedBy { it.seq }) }
      }
    }
  }
  fun removeListener(listener: Listener) { listeners.remove(listener) }

  /**
   * The disposed check throws on the caller's thread. The start itself is ignored if a session is
   * already active or bootstrapping.
   */
  fun connect() {
    check(!disposed) { "Client disposed" }
    scope.launch {
      if (disposed || active || connecting) return@launch
      active = true; retries = 0; epoch++
      bootstrap(epoch)
    }
  }

  /**
   * Identifies the visitor by profile update or registration, pages history, refreshes unread,
   * then opens the socket and starts polling. The connecting flag keeps a second bootstrap from
   * overlapping this one.
   */
  internal suspend fun bootstrap(e: Int) {
    if (!valid(e) || connecting) return
    connecting = true
    try {
      emitState(State.CONNECTING)
      try {
        if (token != null) {
          // A failed profile update only aborts the connection on cancellation or an expired session.
          try { request("/api/v1/visitor/profile", e, body = config.profileBody()) }
          catch (t: Throwable) { if (t is CancellationException || t is PwVisitorException && t.statusCode == 401) throw t }
        } else {
          // Registration is unauthenticated: request sends the widget key instead of a bearer
          // token.
          val r = request("/api/v1/visitor/register", e, config.profileBody(), false)
          if (!valid(e)) return
          val t = r.optString("token").takeIf { it.isNotEmpty() } ?: error("Registration returned no token")
          // A new identity discards previous history and cursor before listeners learn the new
          // token.
          token = t; conversationId = r.optLong("conversation_id"); cursor = 0; historyInitialized = false; messages.clear(); emit()
          notifyListeners("onToken") { onToken(t) }
        }
        sync(e)
        if (!valid(e)) return
        bootstrapped = true
        refreshUnread()
        openSocket(e)
        // The poll interval is 30 s while connected and 5 s otherwise. The loop ends once the
        // epoch changes.
        poll = scope.launch { while (valid(e)) { delay(if (lastState == State.CONNECTED) 30_000L else 5_000L); backgroundSync(e) } }
      } catch (t: Throwable) {
        if (t is CancellationException) throw t
        if (valid(e)) {
          // Client errors other than timeouts and rate limits are not retried.
          if (t is PwVisitorException && t.statusCode in 400..499 && t.statusCode !in listOf(408, 429)) { closeInternal(); report(t) } else {
            // Covers 408, 429, 5xx and network errors. For example, a first 503 reports a notice
            // and schedules a reconnect after 1 s.
            emitState(State.DISCONNECTED); notifyListeners("onNotice") { onNotice(t) }; scheduleReconnect(e)
          }
        }
      }
    } finally { if (epoch == e) connecting = false }
  }

  /**
   * Re-emits the current snapshot, then does the least work needed. It connects if inactive,
   * bootstraps immediately in place of a pending reconnect, reopens a missing socket after a sync,
   * or just syncs.
   */
  fun refresh() {
    scope.launch {
      if (disposed) return@launch
      emit()
      if (!active) connect() else {
        val e = epoch
        when {
          !bootstrapped -> if (!connecting) { reconnect?.cancel(); reconnect = null; bootstrap(e) }
          socket == null -> { backgroundSync(e); reconnect?.cancel(); reconnect = null; openSocket(e) }
          else -> backgroundSync(e)
        }
      }
    }
  }

  private fun scheduleReconnect(e: Int) {
    if (!valid(e) || reconnect?.isActive == true) return
    // The delay grows with each attempt: retries 0→1 s, 1→2 s, 2→5 s, 3→10 s, and 4 or more→30 s,
    // because the index is capped at 4.
    val d = longArrayOf(1_000, 2_000, 5_000, 10_000, 30_000)[retries++.coerceAtMost(4)]
    // reconnectAfter takes whole seconds, hence the division.
    reconnect = scope.launch { reconnectAfter(d / 1_000L, e) }
  }
  /**
   * A no-op while a socket exists. OkHttp calls the listener on its own threads, so each event is
   * relaunched on scope to keep state changes on the callback dispatcher. onClosing echoes the
   * close to finish the handshake.
   */
  internal fun openSocket(e: Int) {
    if (!valid(e) || socket != null) return
    emitState(State.CONNECTING)
    val url = base.toString().trimEnd('/') + "/ws/visitor"
    socket = http.newWebSocket(Request.Builder().url(url).header("Authorization", "Bearer $token").build(), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) { scope.launch { handleOpen(webSocket, e) } }
      override fun onMessage(webSocket: WebSocket, text: String) { scope.launch { handleMessage(webSocket, e, text) } }
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { scope.launch { handleFailure(webSocket, e, response) } }
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }
      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { scope.launch { handleClosed(webSocket, e) } }
    })
  }

  /**
   * Ignores events from a socket that is no longer current. socket is cleared before the
   * suspending close, and the state is re-checked afterwards because the epoch or socket may
   * change while closing.
   */
  internal suspend fun disconnected(webSocket: WebSocket, e: Int, response: Response? = null) { if (!valid(e) || socket !== webSocket) return
    socket = null
    withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) { runCatching { webSocket.close(1001, null) } }
    if (!valid(e) || socket != null) return
    // A 401 handshake ends the session through report, which drops the token. Any other drop ends
    // any AI stream, reports DISCONNECTED and schedules a reconnect.
    if (response?.code == 401) { val f = PwVisitorException("会话凭证已过期", 401); report(f) }
    else { emitState(State.DISCONNECTED); notifyListeners("") { onAiEvent("end", "") }; if (valid(e)) scheduleReconnect(e) }
  }

  /**
   * Pages forward from cursor, up to 100 pages under syncMutex. New messages are collected and
   * handed to listeners and the host once at the end.
   */
  private suspend fun sync(e: Int) {
    val synced = mutableListOf<PwVisitorMessage>()
    try {
      syncMutex.withLock {
        repeat(100) {
          if (!valid(e)) return
          val requestedCursor = cursor; val requestedConversation = conversationId
          val r = request("/api/v1/visitor/messages?since_seq=$requestedCursor", e)
          if (!valid(e)) return@withLock
          // The conversation changed while the request was in flight, so the page is dropped and
          // the next iteration re-requests with the new values.
          if (requestedConversation != conversationId) return@repeat
          if (r.has("unread_count")) setUnread(r.optInt("unread_count"))
          val nextConversation = r.optLong("conversation_id")
          // The server reports no conversation, so all history is cleared and paging stops.
          if (nextConversation == 0L) { conversationId = 0; cursor = 0; historyInitialized = true; messages.clear(); emit(); return@withLock }
          // The conversation switched, so history and cursor reset and paging restarts from seq 0.
          if (conversationId != 0L && conversationId != nextConversation) {
            conversationId = nextConversation; cursor = 0; historyInitialized = false; messages.clear(); synced.clear(); emit(); return@repeat
          }
          conversationId = nextConversation
          val a = r.optJSONArray("list")
          if (a != null) for (i in 0 until a.length()) runCatching { parse(a.getJSONObject(i)) }.getOrNull()?.let {
            val inserted = it.id > 0 && it.conversationId == conversationId && !messages.containsKey(it.id)
            if (inserted) synced += it
            add(it)
            // Only outbound messages past the requested cursor count as new. A message is
            // announced only once history has been paged through once, so the first load stays
            // silent.
            if (inserted && historyInitialized && it.seq > requestedCursor && it.direction == "outbound") notifyNewMessage(it)
          }
          // A backwards cursor throws, which bootstrap treats as retryable.
          val nextSeq = r.getLong("next_seq"); require(nextSeq >= requestedCursor) { "Sync cursor moved backwards" }
          cursor = nextSeq; emit()
          // Stops when the server reports no more pages, or when the cursor did not advance. For
          // example, cursor 40 with next_seq 40 and has_more true still stops.
          if (!r.optBoolean("has_more") || cursor == requestedCursor) { historyInitialized = true; return@withLock }
        }
      }
    } finally {
      // Runs in finally, so messages gathered before a failing page are still delivered.
      if (valid(e) && synced.isNotEmpty()) { notifyListeners("onSyncedMessages") { onSyncedMessages(synced) }; notifyHost("onSyncedMessages") { onSyncedMessages?.invoke(synced) } }
    }
  }

  /**
   * Keeps at most one sync running. Failures are swallowed except a 401, which ends the session.
   */
  internal fun backgroundSync(e: Int) {
    if (!valid(e) || syncJob?.isActive == true) return
    syncJob = scope.launch { try { sync(e) } catch (t: Throwable) { if (t is CancellationException) throw t; if (valid(e) && t is PwVisitorException && t.statusCode == 401) report(t) } }
  }
  fun send(content: String, clientMessageId: String = UUID.randomUUID().toString(), onResult: ((Result<PwVisitorMessage>) -> Unit)? = null) =
    sendTyped(content, "text", clientMessageId, onResult)
  fun sendImage(content: String, clientMessageId: String = UUID.randomUUID().toString(), onResult: ((Result<PwVisitorMessage>) -> Unit)? = null) =
    sendTyped(content, "image", clientMessageId, onResult)
  fun sendVoice(content: String, clientMessageId: String = UUID.randomUUID().toString(), onResult: ((Result<PwVisitorMessage>) -> Unit)? = null) =
    sendTyped(content, "voice", clientMessageId, onResult)
  fun sendVideo(content: String, clientMessageId: String = UUID.randomUUID().toString(), onResult: ((Result<PwVisitorMessage>) -> Unit)? = null) =
    sendTyped(content, "video", clientMessageId, onResult)
  /**
   * Returns the Job so the caller can cancel it. The server's content must describe an mp4 video
   * under a visitor media path with a size from 1 up to, but not including, MAX_BYTES. The file is
   * then cached for local playback and the raw content string is returned for sendVideo.
   */
  fun uploadVideo(file: File, onResult: (Result<String>) -> Unit): Job = scope.launch {
    val result = runCatching {
      val e = epoch
      check(valid(e) && token != null) { "Please connect first" }
      withContext(Dispatchers.IO) { validateCompressedVideoFile(file) }
      val field = "file"; val type = "video/mp4"
      val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(field, "video.mp4", file.asRequestBody(type.toMediaType())).build()
      val r = runCatching { request("/api/v1/visitor/upload-video", e, multipart = form, client = videoUploadHttp) }
        .getOrElse {
          // A 413 from the server is replaced with a user-facing message keeping the same status.
          if ((it as? PwVisitorException)?.statusCode == 413) throw PwVisitorException("视频上传被服务器限制，请稍后重试", 413)
          throw it
        }
      val source = r.getString("content"); val content = JSONObject(source)
      val s = content.optLong("size")
      require(content.optString("type") == "video" &&
        content.optString("url").startsWith("/media/visitor_") && s in 1..<PwVideoCompressor.MAX_BYTES && content.optString("mime") == type) { "视频上传未确认" }
      val remote = config.server.trimEnd('/') + content.getString("url")
      withContext(Dispatchers.IO) { cacheVideo(file, remote, content) }
      source
    }
    // Results are dropped once disposed. Otherwise success and failure, including cancellation
    // caught by runCatching, reach onResult.
    if (!disposed) notifyHost("uploadVideo.onResult") { onResult(result) }
  }
  fun uploadVoice(data: ByteArray, mimeType: String = "audio/mp4",
    durationMillis: Long, onResult: (Result<String>) -> Unit) {
    scope.launch {
      val result = runCatching {
        val e = epoch
        check(valid(e) && token != null) { "Please connect first" }
        // 2_097_152 bytes is 2 MiB. The duration must be from 1 to 60 s inclusive.
        require(data.isNotEmpty() && data.size <= 2_097_152) { "语音无效或超过 2 MB" }
        require(mimeType in listOf("audio/mp4", "audio/x-m4a")) { "" }
        require(durationMillis in 1_000L..60_000L) { "语音时长须为 1–60 秒" }
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
          .addFormDataPart("file", "voice.m4a", data.toRequestBody(mimeType.toMediaType()))
          .addFormDataPart("duration", durationMillis.toString()).build()
        // On success the content JSON string returned by the server is the value passed to
        // sendVoice.
        val r = request("/api/v1/visitor/upload-voice", e, multipart = form, client = uploadHttp)
        val source = r.getString("content"); val content = JSONObject(source)
        require(content.optString("type") == "voice" &&
          content.optString("url").startsWith("/media/visitor_")) { "语音上传未确认" }; source
      }
      if (!disposed) notifyHost("uploadVoice.onResult") { onResult(result) }
    }
  }
  /**
   * The file name follows the MIME subtype with jpeg shortened: image/jpeg gives image.jpg and
   * image/png gives image.png.
   */
  fun uploadImage(data: ByteArray, mimeType: String = "image/jpeg", onResult: (Result<String>) -> Unit) {
    scope.launch {
      val result = runCatching {
        val e = epoch
        check(valid(e) && token != null) { "Please connect first" }
        require(data.isNotEmpty() && data.size <= 10 * 1024 * 1024) { "图片不能超过 10 MB" }
        require(mimeType in listOf("image/jpeg", "image/png", "image/gif")) { "不支持的图片格式" }
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
          .addFormDataPart("file", "image.${mimeType.substringAfter('/').replace("jpeg", "jpg")}", data.toRequestBody(mimeType.toMediaType()))
          .build()
        val r = request("/api/v1/visitor/upload", e, multipart = form, client = uploadHttp)
        val source = r.getString("content"); val content = JSONObject(source)
        require(content.optString("type") == "image" && content.optString("url").startsWith("/media/visitor_")) { "图片上传未确认" }
        source
      }
      if (!disposed) notifyHost("uploadImage.onResult") { onResult(result) }
    }
  }
  /**
   * The epoch is captured before validation, so a close during the request fails the send. Image,
   * voice and video content must be the JSON that the matching upload returned.
   */
  private fun sendTyped(content: String, type: String, clientMessageId: String,
    onResult: ((Result<PwVisitorMessage>) -> Unit)?) {
    scope.launch {
      val e = epoch
      val result = runCatching {
        check(valid(e) && token != null) { "Please connect first" }
        // The limit is in UTF-8 bytes, not characters.
        require(clientMessageId.toByteArray(Charsets.UTF_8).size <= 64) { "client_message_id 不能超过 64 字节" }
        // Counted in code points after trimming, so a surrogate-pair emoji counts once.
        // Whitespace-only text is rejected.
        val text = content.trim(); require(text.isNotEmpty() && text.codePointCount(0, text.length) <= 8000) { "Message must contain 1–8000 characters" }
        if (type == "image") require(JSONObject(text).optString("type") == "image") { "请先上传图片" }
        if (type == "voice") require(JSONObject(text).optString("type") == "voice") { "请先上传语音" }
        if (type == "video") {
          val content = JSONObject(text)
          require(content.optString("type") == "video" && content.optLong("size") in 1L..<PwVideoCompressor.MAX_BYTES) { "请先上传小于 50MB 的视频" }
        }
        val body = JSONObject().put("msg_type", type).put("content", text).put("client_message_id", clientMessageId)
        val r = request("/api/v1/visitor/send", e, body = body)
        if (!valid(e)) throw CancellationException("Client closed")
        val m = r.optJSONObject("message")?.let(::parse) ?: throw PwVisitorException("")
        // The reply must carry a positive id and seq, and must belong to the known conversation
        // when one exists.
        if (!(m.id > 0 && m.seq > 0 && (conversationId == 0L || m.conversationId == conversationId))) throw PwVisitorException("")
        if (conversationId == 0L) conversationId = m.conversationId
        // Adds the acknowledged message at once, then syncs to pick up anything sent around it.
        add(m); emit(); backgroundSync(e); m
      }
      if (!disposed) notifyHost("send.onResult") { onResult?.invoke(result) }
    }
  }
  /**
   * The current cursor is the read position. The call is skipped while a receipt is in flight, or
   * when this conversation is already marked up to at least that seq, so lastReadSeq 50 with
   * cursor 50 sends nothing.
   */
  fun markRead() {
    val e = epoch; val conv = conversationId; val seq = cursor
    if (readJob?.isActive == true || lastReadConversation == conv && seq <= lastReadSeq) return
    readJob = scope.launch {
      syncMutex.withLock {
        if (valid(e) && conv != 0L && seq != 0L && conversationId == conv) try {
          request("/api/v1/visitor/read", e, body = JSONObject().put("conversation_id", conv).put("up_to_seq", seq)); if (valid(e) && conversationId == conv) { lastReadConversation = conv; lastReadSeq = seq }
          // Unread drops to zero only if no outbound message lies beyond the acknowledged seq.
          if (valid(e) && conversationId == conv && messages.values.none { it.direction == "outbound" && it.seq > seq }) setUnread(0)
        } catch (t: Throwable) { if (t is CancellationException) throw t; if (t is PwVisitorException && t.statusCode == 401) report(t) else notifyListeners("onNotice") { onNotice(t) } }
      }
    }
  }
  /**
   * Updates unread from the profile endpoint when the reply includes it. Failures other than 401
   * are ignored.
   */
  fun refreshUnread() { scope.launch { val e = epoch
    if (!valid(e) || token == null) return@launch
    try { request("/api/v1/visitor/me", e).takeIf { valid(e) && it.has("unread_count") }?.let { setUnread(it.optInt("unread_count")) } }
    catch (t: Throwable) { if (t is CancellationException) throw t; if (valid(e) && t is PwVisitorException && t.statusCode == 401) report(t) }
  } }
  /**
   * Authenticated calls send the bearer token, while others send the widget key when configured. A
   * GET is used when there is no body. fetchResult supplies a pair of the parsed JSON, which is
   * returned, and an optional replacement token. The epoch is checked before and after the network
   * call.
   */
  private suspend fun request(path: String, e: Int, body: JSONObject? = null, auth: Boolean = true, multipart: RequestBody? = null, client: OkHttpClient = http): JSONObject { check(valid(e)) { "Client closed" }
    val tokenSnapshot = token
    val url = base.toString().trimEnd('/') + path
    val request = Request.Builder().url(url).apply {
      if (auth) header("Authorization", "Bearer $token")
      else if (config.widgetKey.isNotEmpty()) header("X-Widget-Key", config.widgetKey)
      if (multipart != null) post(multipart) else if (body == null) get()
      else post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
    }.build()
    val result = withContext(Dispatchers.IO) { fetchResult(client, request.newBuilder()) }
    check(valid(e)) { "Client closed" }
    // The server may rotate the session token; adopt it only if it was not replaced meanwhile.
    if (auth && tokenSnapshot == token) result.second?.let { next ->
      if (next.isNotBlank() && token != next) {
        token = next
        notifyListeners("onToken") { onToken(next) }
      }
    }
    return result.first
  }
  /**
   * Handles one socket frame. An unknown conversation is adopted from the frame. A frame for a
   * different conversation triggers a resync and is otherwise dropped.
   */
  internal suspend fun handle(frame: JSONObject, e: Int) { val data = frame.optJSONObject("data") ?: JSONObject(); val frameConversation = data.optLong("conversation_id")
    if (conversationId == 0L) { if (frameConversation != 0L) conversationId = frameConversation }
    else if (data.has("conversation_id") && frameConversation != conversationId) { backgroundSync(e); return }
    when (frame.optString("type")) {
      "new_message" -> { if (data.has("unread_count")) setUnread(data.optInt("unread_count"))
        val m = data.optJSONObject("message")?.let { runCatching { parse(it) }.getOrNull() } ?: return
        if (conversationId == 0L && m.conversationId != 0L) conversationId = m.conversationId
        // The duplicate check precedes add, so a re-delivered message is stored but not announced.
        // The sync fills any gap before it.
        val duplicate = messages.containsKey(m.id); add(m); emit(); backgroundSync(e)
        if (!duplicate && m.direction == "outbound") notifyNewMessage(m)
      }
      "ai_stream_start" -> notifyListeners("") { onAiEvent("start", "") }
      "ai_stream_delta" -> notifyListeners("") { onAiEvent("delta", data.optString("delta")) }
      "ai_stream_end" -> notifyListeners("") { onAiEvent("end", data.optString("content")) }
      "unread_update" -> setUnread(data.optInt("unread_count"))
      "error" -> report(PwVisitorException(data.optString("error", "Request failed")))
    }
  }

  /**
   * Only messages with a positive id in the current conversation are kept, and a same-id message
   * replaces the stored one.
   */
  private fun add(m: PwVisitorMessage) {
    if (m.id > 0 && m.conversationId == conversationId) messages[m.id] = m
  }
  /**
   * Listeners get a seq-sorted copy, not the live map.
   */
  private fun emit() { val snapshot = messages.values.sortedBy { it.seq }; notifyListeners("onMessages") { onMessages(snapshot) } }
  /**
   * msg_type defaults to text. An empty client_message_id or payload becomes null. Missing
   * required fields throw, and callers catch that per message.
   */
  private fun parse(j: JSONObject) = PwVisitorMessage(j.getLong(""), j.getLong("conversation_id"), j.getString("direction"),
    j.optString("msg_type", "text"), j.optString("content"), j.optString("source"), j.optLong("msg_seq"),
    j.optString("client_message_id").takeIf { it.isNotEmpty() }, PwMessagePayload.parse(j.optString("payload").takeIf { it.isNotEmpty() }))
  // NonCancellable: closeInternal() cancels the sync or read job that may be the one reporting.
  private suspend fun report(t: Throwable) = withContext(kotlinx.coroutines.NonCancellable) { if (disposed) return@withContext; if (t is PwVisitorException && t.statusCode == 401) { token = null; closeInternal() }; notifyListeners("onError") { onError(t) } }
  /**
   * Bumping epoch invalidates all in-flight work. The socket is detached before closing with code
   * 1000, so its later callbacks fail the socket identity check.
   */
  private suspend fun closeInternal() {
    active = false; connecting = false; bootstrapped = false; epoch++; readJob?.cancel(); readJob = null; poll?.cancel(); reconnect?.cancel(); syncJob?.cancel(); syncJob = null
    val oldSocket = socket; socket = null; emitState(State.DISCONNECTED)
    withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) { runCatching { oldSocket?.close(1000, null) } }
  }
  /**
   * Keeps the scope alive, so connect can start a new session afterwards.
   */
  fun close() { scope.launch { closeInternal() } }
  /**
   * Idempotent. Cancelling scope last stops all further callbacks, and connect throws from then
   * on.
   */
  fun dispose() = scope.launch {
    if (disposed) return@launch
    disposed = true
    try { closeInternal() } finally {
      try { withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) { disposeHttp() } } finally { scope.cancel() }
    }
  }
}
