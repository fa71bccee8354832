/*
 * Renders the help-desk chat screen and an app-level engagement host, both driven by the same
 * session state flow. The screen opens the session on entry and shows one of three views: an empty
 * page for Idle, an error with a retry button for Failed, or the chat for Chat. The host renders
 * only while privacy consent is accepted, not withdrawn and not busy. It tracks resume and pause
 * to pause the session, and shows the engagement host only while the state is Chat.
 */
package com.rennefen.recovery.core.helpdesk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.app.LocalPageActive
import com.rennefen.recovery.core.product.HelpDeskAvailability
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.dranotia.compose.PwChatAppearance
import com.dranotia.compose.PwEngagementHost
import com.dranotia.compose.DranoTiaChat
import kotlinx.coroutines.launch

/** 在线客服页：进入时打开会话，按会话状态显示聊天、失败重试或空页面。 */
@Composable
fun RecoveryHelpDeskScreen(
    session: RecoveryHelpDesk,
    onBack: () -> Unit,
    onFeedback: () -> Unit,
    modifier: Modifier,
) {
    val state by session.state.collectAsState()
    val active = LocalPageActive.current
    val scope = rememberCoroutineScope()
    // Keyed on the session, so open runs once per session instance and is not repeated on
    // recomposition.
    LaunchedEffect(session) { session.open() }
    val scheme = MaterialTheme.colorScheme
    // Binding the delegated state to a local lets the branches smart-cast it and read reason or
    // model.
    when (val displayed = state) {
        HelpDeskSessionState.Idle -> FlowPage(title = "在线客服", onBack = onBack, modifier = modifier) {}
        is HelpDeskSessionState.Failed -> FlowPage(
            title = "在线客服",
            onBack = onBack,
            modifier = modifier,
            footer = {
                PrimaryActionButton(
                    "重试",
                    { scope.launch { session.open() } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = session.availability == HelpDeskAvailability.Ready,
                )
            },
        ) {
            InlineStatus(displayed.reason, error = true)
        }
        is HelpDeskSessionState.Chat -> Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (session.isIsolatedFixture) {
                Text(
                    text = "隔离客服测试环境",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The weight gives the chat all height left below the optional test-environment label.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                DranoTiaChat(
                    displayed.model,
                    PwChatAppearance(
                        "在线客服",
                        "请说明需要咨询的问题",
                        scheme.primary,
                        scheme.background,
                        scheme.surface,
                        scheme.outlineVariant,
                        scheme.onBackground,
                        scheme.onSurfaceVariant,
                        scheme.onPrimary,
                    ),
                    onBack,
                    onFeedback,
                    active,
                )
            }
        }
    }
}

/** 隐私协议已接受且未撤回时的客服互动宿主；暂停或离开时暂停客服会话。 */
@Composable
fun RecoveryHelpDeskAppHost(container: AppContainer, visible: Boolean) {
    // A help desk of any other type hosts nothing.
    val desk = container.helpDesk as? RecoveryHelpDesk ?: return
    val privacy by container.privacy.state.collectAsState()
    // If consent later fails this check, the composables below leave composition, and the
    // lifecycle effect's dispose path pauses the session.
    if (!privacy.accepted || privacy.withdrawn || privacy.busy) return
    val state by desk.state.collectAsState()
    // Starts false, so the engagement host sees an inactive lifecycle until the first resume.
    var lifecycleActive by remember { mutableStateOf(false) }
    LifecycleResumeEffect(desk) {
        lifecycleActive = true
        // Runs both on pause and on leaving composition, so either one pauses the session.
        onPauseOrDispose {
            lifecycleActive = false
            desk.pause()
        }
    }
    // Placed after the lifecycle effect, so pause tracking stays registered while the state is
    // Idle or Failed.
    val chat = state as? HelpDeskSessionState.Chat ?: return
    // Visibility and lifecycle are passed separately, so the host can tell a hidden page from a
    // paused app.
    PwEngagementHost(
        model = chat.model,
        contextActive = visible,
        lifecycleActive = lifecycleActive,
        onPurchaseUnlock = { container.controller.navigate(AppRoute.CustomerSupport) },
    )
}
