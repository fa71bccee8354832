/*
 * Keeps one process-wide visitor client and turns its message events into UI. init keys the client
 * by a JSON identity of server, widget key, session scope and user number: an unchanged identity
 * reuses the client, a changed one disposes it and rebuilds. New messages post a notification when
 * no activity is resumed, show notice banners or popup dialogs unless the chat page is in front,
 * and then reach onNewMessage. Popups wait in pendingPopup until a non-chat activity resumes.
 * Their ids go into a per-identity store so that later syncs skip them.
 */
package com.dranotia.visitor

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONArray
import java.lang.ref.WeakReference
import java.security.NoSuchAlgorithmException

/**
 * 宿主 App 集成单例 —— 入口。
 *
 * 宿主先 `DranoTia.init(...)`；需要自定义 UI 时用暴露的 [client]（进程级共享连接）。
 * 应用回前台 `DranoTia.onAppForeground()` 补连，回后台 `onAppBackground()` 断开。
 */
object DranoTia {

    /**
     * Null from the start of a rebuild until the new client is fully wired, so client and
     * isInitialized report nothing during a rebuild.
     */
    @Volatile private var shared: PwVisitorClient? = null
    /**
     * Token store of the current identity, replaced on every rebuild.
     */
    @Volatile internal var store: PwVisitorSessionStore? = null
        private set
    /** 内置聊天页 [PwChatActivity] 使用的配置与会话范围（init 时记录）。 */
    @Volatile internal var chatConfig: PwVisitorConfig? = null
        private set
    /**
     * Starts with the same value as init's default sessionScope.
     */
    @Volatile internal var chatScope: String = "anonymous"
        private set
    /**
     * 当前增强消息样式；init 时传入非 null 值即覆盖。
     * 传给 [PwNoticeBanner] / [PwPopupDialog]，下一次展示生效。
     */
    @Volatile var engagementStyle: PwEngagementStyle? = null

    /** 收到一条新消息时回调。 */
    @Volatile var onNewMessage: ((PwVisitorMessage) -> Unit)? = null

    /**
     * 增强消息：顶部通知条的点击回调。未设时打开内置客服聊天 [PwChatActivity]。
     */
    @Volatile var onNoticeAction: ((PwVisitorMessage) -> Unit)? = null

    /**
     * 增强消息：弹窗按钮点击回调。
     * 未设 = 默认行为（`action_type=url` 且有链接 → WebView 打开；否则打开客服聊天）。
     */
    @Volatile var onPopupAction: ((PwVisitorMessage) -> Unit)? = null

    /** 增强消息开关：关闭后对应类型不弹横幅/弹窗。 */
    @Volatile var noticeEnabled: Boolean = true
    /**
     * Read only where messages arrive; a popup that is already pending can still show on a later
     * resume.
     */
    @Volatile var popupEnabled: Boolean = true

    /** 待展示的 popup；无前台 Activity 时留待回前台再弹。 */
    private var pendingPopup: PwVisitorMessage? = null
    /** 待弹 popup 及其 sync 批次中的 popup id，弹窗展示后一并记为已展示。 */
    private val pendingPopupIDs = mutableSetOf<Long>()
    /** 本轮 scope 内已展示过的 popup（重连 sync 不重弹）。 */
    @Volatile private var shownPopups: PwShownPopupStore? = null
    /** 最近 resumed 的 Activity；paused/destroyed 时清空。 */
    @Volatile private var resumedActivity: WeakReference<Activity>? = null
    /**
     * Guards against registering lifecycle callbacks twice on the same Application.
     */
    private var trackedApplication: Application? = null
    /**
     * True only between the dialog's onShown and onDismiss; while true, new popups stay pending
     * instead of stacking.
     */
    private var popupVisible = false
    /** 当前展示中的 popup 对话框。 */
    private var activePopup: Dialog? = null
    /**
     * Activity hosting the dialog; when it pauses or is destroyed, the dialog is dismissed.
     */
    private var popupOwner: WeakReference<Activity>? = null
    /** 当前客户端绑定的身份快照；变化时释放旧连接。 */
    private var sharedScope: String? = null
    /** 全局 Application 上下文；无前台 Activity 时用它拉起页面。 */
    @Volatile private var app: Context? = null
    /** 服务端地址基准，用于解析弹窗资源与链接。 */
    internal var serverBase: String = ""
        private set

    /** 已初始化过共享客户端 */
    val isInitialized: Boolean get() = shared != null

    /** 进程级共享 [PwVisitorClient]；未 init 为 null。 */
    val client: PwVisitorClient? get() = shared

    /**
     * 初始化进程级共享客户端。
     *
     * 同一身份（server、widgetKey、sessionScope、userNo）重复调用返回现有客户端；
     * 身份变化时释放旧连接并重建。
     */
    @Synchronized
    @Throws(NoSuchAlgorithmException::class)
    fun init(
        context: Context,
        config: PwVisitorConfig,
        sessionScope: String = "anonymous",
        engagementStyle: PwEngagementStyle? = null,
    ): PwVisitorClient {
        // JSON encoding keeps the four parts separate, so ("ab","c") and ("a","bc") give different
        // strings. Example: ["s","k","anonymous","u1"].
        val requestedScope = JSONArray(
            listOf(
                config.server.trimEnd(*charArrayOf()),
                config.widgetKey,
                sessionScope,
                config.userNo,
            ),
        ).toString()
        // On a match the existing client is returned as is, so the new config and engagementStyle
        // arguments are not applied.
        shared?.let { existing ->
            if (sharedScope == requestedScope) return existing
            existing.dispose()
        }
        // Drops popups queued for the old identity so they never show under the new one.
        pendingPopup = null
        pendingPopupIDs.clear()
        sharedScope = requestedScope
        // pendingPopup is already null here, so this dialog's onDismiss queues no follow-up popup.
        activePopup?.dismiss()
        shared = null

        // engagementStyle：显式传入优先；未传则保留当前值。
        val appCtx = context.applicationContext
        app = appCtx
        serverBase = config.server.trimEnd(*charArrayOf())
        if (engagementStyle != null) this.engagementStyle = engagementStyle
        trackForegroundActivity(appCtx)
        // Keyed by the identity string, so each identity keeps its own record of shown popups.
        val shownStore = PwShownPopupStore(appCtx, scope = requestedScope)
        shownPopups = shownStore
        val tokenStore = PwVisitorSessionStore(
            context = appCtx,
            server = config.server,
            widgetKey = config.widgetKey,
            sessionScope = sessionScope,
        )
        // packageName / visitorToken 未给时用本 App 包名与已存 token 补齐。
        val cfg = config.copy(
            packageName = if (config.packageName.isNullOrBlank()) appCtx.packageName else config.packageName,
            visitorToken = if (config.visitorToken.isNullOrBlank()) tokenStore.getToken() else config.visitorToken,
        )
        // The constructor listener persists issued tokens and handles auth failures.
        val client = PwVisitorClient(cfg, listener = object : PwVisitorClient.Listener {
            override fun onToken(token: String) {
                runCatching { tokenStore.setToken(token) }
            }

            override fun onError(error: Throwable) {
                val visitorError = error as? PwVisitorException
                // Retries only when a token was stored and clears it first. The reconnect goes
                // through shared, so it reaches whichever client is current.
                if (visitorError?.statusCode == 401 && tokenStore.getToken() != null) {
                    tokenStore.clear()
                    runCatching { shared?.connect() }
                }
            }
        })
        // 消息事件：后台通知 + 前台横幅/弹窗路由 + 转出公共回调。
        client.addListener(object : PwVisitorClient.Listener {
            override fun onNewMessage(message: PwVisitorMessage) {
                // Shows a system notification only when no usable activity is resumed; in-app
                // routing below is separate.
                if (foregroundActivity() == null) PwNotifier.notify(appCtx, message)
                if (!PwNotifier.chatForeground) {
                    when (message.msgType) {
                        "notice" -> if (noticeEnabled) showNotice(message)
                        "popup" -> if (popupEnabled) {
                            val now = nowSec()
                            // Shows a live popup only if it is still showable at this second and
                            // its id is not yet recorded as shown.
                            if (PwPopupPicker.isShowable(message, now) &&
                                message.id !in shownStore.snapshot()
                            ) {
                                showPopup(message)
                            }
                        }
                    }
                }
                // The public callback fires for every message, whatever the toggles or chat state.
                onNewMessage?.invoke(message)
            }

            override fun onSyncedMessages(batch: List<PwVisitorMessage>) {
                // Sync batches matter only for popups; notices in a sync are not shown.
                if (!popupEnabled || PwNotifier.chatForeground) return
                // 从 sync 批次中挑一条未展示过的可弹 popup。
                val now = nowSec()
                val picked = PwPopupPicker.pickFromSync(batch, shownStore.snapshot(), now) ?: return
                // 记住 sync 原始批次，弹窗真正展示后再消耗未选中的旧 popup。
                val batchIDs = batch.filter { it.msgType == "popup" }.map { it.id }
                showPopup(picked, batchIDs = batchIDs)
            }
        })
        store = tokenStore
        chatConfig = cfg
        chatScope = sessionScope
        shared = client
        // Connects only after shared is set, so the 401 handler's shared?.connect() finds this
        // client.
        client.connect()
        return client
    }

    /** 应用回前台：补一次连接。 */
    fun onAppForeground() { shared?.let { runCatching { it.connect() } } }

    /** 应用进后台：断开连接；重连走 [onAppForeground]。 */
    fun onAppBackground() { shared?.close() }

    private fun nowSec() = System.currentTimeMillis() / 1000L

    private fun foregroundActivity(): Activity? {
        val activity = resumedActivity?.get() ?: return null
        // A finishing or destroyed activity counts as no foreground activity.
        return activity.takeIf { !it.isFinishing && !it.isDestroyed }
    }

    private fun showNotice(message: PwVisitorMessage) {
        val activity = foregroundActivity() ?: return
        PwNoticeBanner.show(activity, message, engagementStyle) { msg ->
            (onNoticeAction ?: { defaultOpenChat() })(msg)
        }
    }

    /**
     * Records the message before checking whether it can be shown. Only the latest popup stays
     * pending, but ids accumulate. Example: popups 5 and 7 arrive while another is visible;
     * pending becomes 7 and the ids are {5,7}, and both are marked shown when 7 appears.
     */
    private fun showPopup(message: PwVisitorMessage, batchIDs: List<Long> = emptyList()) {
        pendingPopup = message
        pendingPopupIDs.addAll(batchIDs)
        pendingPopupIDs.add(message.id)
        val activity = foregroundActivity() ?: return
        // A visible dialog defers this popup to the continuation posted by its onDismiss.
        if (popupVisible || PwNotifier.chatForeground) return
        // Drops an expired popup; its ids stay in pendingPopupIDs until the next popup is shown.
        if (!PwPopupPicker.isShowable(message, nowSec())) {
            // 不可展示的 popup 也清掉待弹状态。
            pendingPopup = null
            return
        }
        // A failure while showing is swallowed, and pendingPopup stays set, so the next resume
        // tries again.
        runCatching {
            // Ids are taken before showing, so ids added while this dialog is up are consumed by a
            // later one.
            val consumedIDs = pendingPopupIDs.toList()
            popupOwner = WeakReference(activity)
            activePopup = PwPopupDialog.show(
                activity = activity,
                baseUrl = serverBase,
                message = message,
                engagementStyle = engagementStyle,
                onShown = {
                    popupVisible = true
                    pendingPopup = null
                    consumedIDs.forEach { shownPopups?.add(it) }
                    pendingPopupIDs.removeAll(consumedIDs.toSet())
                },
                onDismiss = {
                    popupVisible = false
                    activePopup = null
                    popupOwner = null
                    val scopeAtDismiss = sharedScope
                    val pendingAtDismiss = pendingPopup
                    // 连续 popup 用 DecorView.post 接续（关闭一个立即弹下一个）。
                    if (pendingAtDismiss != null) {
                        // The post runs after the dismissal finishes. A rebuild or a newer pending
                        // popup in the meantime cancels it, because the scope and the identity of
                        // pendingPopup are compared.
                        activity.window.decorView.post {
                            if (sharedScope == scopeAtDismiss && pendingPopup === pendingAtDismiss) {
                                showPopup(pendingAtDismiss)
                            }
                        }
                    }
                },
                onAction = { msg ->
                    (onPopupAction ?: { defaultPopupAction(msg) })(msg)
                },
            )
        }
    }

    /**
     * Falls back to the application context. NEW_TASK is needed when starting from it, and
     * CLEAR_TOP brings an existing chat page to the top.
     */
    private fun defaultOpenChat() {
        val ctx = foregroundActivity() ?: app ?: return
        ctx.startActivity(
            Intent(ctx, PwChatActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
    }

    private fun defaultPopupAction(message: PwVisitorMessage) {
        val p = message.payload
        // A relative URL is resolved against serverBase before the WebView opens it.
        if (p?.actionType == "url" && p.actionUrl.isNotBlank()) {
            val ctx = foregroundActivity() ?: app ?: return
            val target = PwImageLoader.resolve(serverBase, p.actionUrl)
            ctx.startActivity(PwWebViewActivity.intent(ctx, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
            defaultOpenChat()
        }
    }

    private fun trackForegroundActivity(context: Context) {
        // Callbacks can be registered only through an Application; any other context skips
        // tracking.
        val application = context as? Application ?: return
        if (trackedApplication === application) return
        trackedApplication = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) {
                resumedActivity = WeakReference(activity)
                // 聊天页内不弹窗；其它 Activity resumed 时补弹待显 popup。
                if (activity !is PwChatActivity) {
                    // The chat page is excluded so a popup never covers it; other activities retry
                    // the pending popup.
                    pendingPopup?.let { showPopup(it) }
                }
            }
            override fun onActivityPaused(activity: Activity) {
                // Clears only when it is the same activity, so a reference set by another
                // activity's resume is kept.
                if (resumedActivity?.get() === activity) resumedActivity = null
                // Dismissing runs the dialog's onDismiss, which resets popupVisible, activePopup
                // and popupOwner.
                if (popupOwner?.get() === activity) activePopup?.dismiss()
            }
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) {
                if (resumedActivity?.get() === activity) resumedActivity = null
                if (popupOwner?.get() === activity) activePopup?.dismiss()
            }
        })
    }
}
