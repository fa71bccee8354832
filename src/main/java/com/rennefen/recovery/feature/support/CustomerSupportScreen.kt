/*
 * Picks one of three support views from the privacy consent state and the help desk's type. A
 * loading spinner shows while consent is unread. Only an explanation page shows while consent is
 * missing, withdrawn or being saved. A RecoveryHelpDesk gets its own screen. Any other desk gets a
 * generic page whose button calls open() in a composition-scoped coroutine, with the result turned
 * into an inline status line.
 */
package com.rennefen.recovery.feature.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.helpdesk.RecoveryHelpDesk
import com.rennefen.recovery.core.helpdesk.RecoveryHelpDeskScreen
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.product.HelpDeskAvailability
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.FlowTitle
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.design.components.SymbolTile

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * 在线客服。隐私同意状态就绪且已同意后才挂载客服：
 * 内置客服实现使用其自带页面，否则展示通用的客服入口页。
 */
@Composable
fun CustomerSupportScreen(
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // Collecting the state recomposes the screen whenever consent changes, so the branch below is
    // re-chosen without any manual refresh.
    val privacy by container.privacy.state.collectAsState()
    // 同意状态尚未读出时只显示加载占位。
    if (!privacy.ready) {
        Box(Modifier.fillMaxSize(), Alignment.TopStart) { CircularProgressIndicator() }
        return
    }
    // busy counts as not accepted, so the desk stays unmounted while a consent change is still
    // being saved.
    if (!privacy.accepted || privacy.withdrawn || privacy.busy) {
        // 未同意、已撤回或同意正在保存时，不挂载客服，只展示说明。
        FlowPage(title = "在线客服", onBack = onBack, modifier = modifier) {
            FlowTitle(
                "在线客服需要先了解我们的隐私保护",
                "使用前需先同意《隐私政策》；不同意时客服入口保持关闭，其余功能不受影响。",
            )
        }
        return
    }
    // The safe cast sends any desk that is not a RecoveryHelpDesk, including other
    // implementations, on to the generic page.
    val desk = container.helpDesk as? RecoveryHelpDesk
    if (desk != null) {
        // The third argument lets the built-in screen route the user to the Feedback destination.
        RecoveryHelpDeskScreen(desk, onBack, { onNavigate(AppRoute.Feedback) }, modifier)
        return
    }

    val availability = container.helpDesk.availability
    val scope = rememberCoroutineScope()
    // opening and message live only as long as this composition; leaving the screen clears them.
    var opening by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    FlowPage(
        title = "在线客服",
        onBack = onBack,
        modifier = modifier,
        footer = {
            PrimaryActionButton(
                text = "联系客服",
                onClick = {
                    if (!opening) {
                        // This scope is cancelled when the screen leaves composition, which
                        // cancels an open() call still in flight.
                        scope.launch {
                            opening = true
                            // A Success result sets message to null, which hides any earlier
                            // status text. Each other result maps to its own text.
                            message = try {
                                when (container.helpDesk.open()) {
                                    is PlatformResult.Success -> null
                                    PlatformResult.Unavailable -> "客服接入配置尚未完成"
                                    PlatformResult.Denied -> "未能打开客服，请重试"
                                    PlatformResult.Cancelled -> "已返回"
                                    is PlatformResult.Failure -> "暂时未能打开客服，请稍后重试"
                                }
                            } catch (e: CancellationException) {
                                // Rethrowing lets cancellation finish the coroutine instead of
                                // being shown as an error message.
                                throw e
                            } catch (_: Exception) {
                                "暂时未能打开客服，请稍后重试"
                            } finally {
                                // Runs on success, failure and cancellation alike, so the button's
                                // loading state is always cleared.
                                opening = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = availability == HelpDeskAvailability.Ready,
                loading = opening,
            )
        },
    ) {
        FlowTitle(
            if (availability == HelpDeskAvailability.Ready) "在线客服" else "客服暂未开放",
            "说明你的情况，由客服回复处理建议。",
        )
        FlowCard {
            SymbolTile(RecoveryIcon.Headset)
            // Only Unconfigured carries a reason to show. Any other state that is not Ready falls
            // back to the generic prompt, while the button stays disabled.
            Text(
                text = if (availability is HelpDeskAvailability.Unconfigured) availability.reason
                else "点击下方按钮进入客服会话。",
                fontSize = 14.sp,
            )
            Caption("不需要先购买会员。场景选择仅在本机保留，进入客服不会自动发送。")
        }
        // No status row is drawn until an open attempt has left a message.
        message?.let { InlineStatus(it) }
        SettingsGroup {
            // Help stays reachable even when the support button is disabled.
            ActionRow("使用帮助", { onNavigate(AppRoute.Help) }, icon = RecoveryIcon.Help)
        }
    }
}
