/*
 * Shows an account page built from the container's account and membership state flows, and lets
 * the user sign out or delete the account. Local remembered state drives a confirmation dialog.
 * Its mode string is "logout" or "delete", and deletion must pass through "delete-final" before
 * any work runs. The chosen action runs the container call in the composition's coroutine scope.
 * The outcome is reported through an inline status message, and all actions are ignored while any
 * busy flag is set.
 */
package com.rennefen.recovery.feature.my

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryDialog
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.design.components.SymbolTile
import com.rennefen.recovery.feature.support.SupportCard
import com.rennefen.recovery.feature.support.SupportPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AccountManagementScreen(container: AppContainer, onNavigate: (AppRoute) -> Unit, onBack: () -> Unit) {
    val state = container.account.state.collectAsState().value
    val membership = container.membership.state.collectAsState().value
    val profile = state.profile
    // Falls back to the registered number when there is no profile. A device that has an account
    // number but no WeChat login still sees the account info card and the delete row.
    val userNo = profile?.userNo ?: state.registeredUserNo
    val scope = rememberCoroutineScope()
    // Null hides the dialog; otherwise it holds "logout", "delete" or "delete-final", and the
    // dialog title, button label and body text are chosen from it.
    var confirmation by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf(false) }
    // Keyed on the account number, so any open dialog closes whenever the number changes,
    // including to or from null, and cannot act on a different account.
    LaunchedEffect(userNo) {
        confirmation = null
    }
    // Combines the local flag with the account and membership processing flags. Any one of them
    // being true blocks every action and dialog dismissal below.
    val isBusy = busy || state.busy || membership.processing

    SupportPage("账户管理", onBack) {
        SettingsGroup {
            Row(
                Modifier.fillMaxWidth().padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SymbolTile(RecoveryIcon.Person)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // The headline uses the profile name, then a generic local-account label if
                    // only a number exists, and otherwise a not-signed-in label.
                    Text(profile?.displayName ?: if (userNo != null) "本机账号" else "尚未登录", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        when {
                            profile == null && userNo != null -> "已生成账号编号，尚未微信登录"
                            container.restoreConfiguration.manualServiceOrders ->
                                if (profile == null) "联网后准备本机账号" else "用于关联本机恢复服务订单"
                            profile == null -> "微信登录后可查看会员权益"
                            profile.deviceBound -> "用于关联本机会员订单"
                            else -> "微信登录"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                }
            }
        }
        if (profile == null) {
            // Only the label depends on the platform; both variants navigate to the login route.
            PrimaryActionButton(
                if (container.platform.kind == PlatformKind.Ios) "查看会员服务" else "前往微信登录",
                remember(onNavigate) { { onNavigate(AppRoute.Login) } },
                Modifier.fillMaxWidth()
            )
        }
        if (userNo != null) {
            SupportCard("账号信息") {
                Text("账号编号", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                SelectionContainer { Text(userNo, fontSize = 14.sp) }
            }
            SettingsGroup {
                // Sign-out is offered only for a profile that is not device-bound. A device-bound
                // profile or a bare account number gets only the delete row.
                if (profile != null && !profile.deviceBound) {
                    ActionRow(
                        "退出登录",
                        remember(isBusy) { { if (!isBusy) confirmation = "logout" } },
                        subtitle = "保留账号，下次可以重新登录",
                        icon = RecoveryIcon.Person,
                        showDivider = true
                    )
                }
                ActionRow(
                    "注销账号",
                    remember(isBusy) { { if (!isBusy) confirmation = "delete" } },
                    subtitle = "注销后无法再使用该账号的会员权益",
                    icon = RecoveryIcon.Privacy
                )
            }
        }
        if (isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { InlineStatus(it, error = error) }
        state.error?.let {
            InlineStatus(it, error = true)
            // Retry re-runs consented registration in the screen scope. The shown error clears
            // only when the account state itself changes.
            TextButton(onClick = remember(scope, container) { { scope.launch { container.prepareConsentedRegistration() } } }) {
                Text("重试")
            }
        }
    }
    confirmation?.let { mode ->
        val logout = mode == "logout"
        RecoveryDialog(
            title = when {
                logout -> "退出当前账号？"
                // Titles map one-to-one to the three modes, with "delete" falling to the else
                // branch.
                mode == "delete-final" -> "确认注销当前账号"
                else -> "注销账号？"
            },
            onDismiss = remember(isBusy) { { if (!isBusy) confirmation = null } },
            actions = {
                PrimaryActionButton(
                    when {
                        isBusy -> "正在处理"
                        logout -> "退出登录"
                        mode == "delete-final" -> "确认注销"
                        else -> "继续注销"
                    },
                    remember(isBusy, logout, mode, scope, container, onBack) {
                        {
                            if (!isBusy) {
                                // Deletion is two-step: the first press on "delete" only advances
                                // to "delete-final". Sign-out and the final delete press do the
                                // actual work.
                                if (!logout && mode != "delete-final") {
                                    confirmation = "delete-final"
                                } else {
                                    scope.launch {
                                        // Set inside the coroutine. The button still reads the old
                                        // isBusy until recomposition, so the isBusy guard relies
                                        // on that recomposition to block repeat taps.
                                        busy = true
                                        message = null
                                        try {
                                            if (logout) {
                                                container.signOutAccount()
                                                confirmation = null
                                                // Leaves the screen after a completed sign-out; an
                                                // exception from the sign-out skips this and shows a
                                                // message instead.
                                                onBack()
                                            } else when (val result = container.deleteAccount()) {
                                                is PlatformResult.Success -> {
                                                    // On success the dialog closes but the screen stays,
                                                    // showing the confirmation message.
                                                    confirmation = null
                                                    message = "账号已注销"
                                                    error = false
                                                }
                                                else -> {
                                                    confirmation = null
                                                    // Any non-success result closes the dialog as an
                                                    // error. A failure's own message is used, and other
                                                    // result types get the generic retry text.
                                                    message = if (result is PlatformResult.Failure) result.message
                                                        else "注销未完成，请稍后重试"
                                                    error = true
                                                }
                                            }
                                        } catch (cancellation: CancellationException) {
                                            // Rethrown so cancellation of the screen scope ends
                                            // the coroutine instead of being reported to the user
                                            // as a failed operation.
                                            throw cancellation
                                        } catch (failure: Exception) {
                                            // Any other exception is shown with its message, or a
                                            // generic text when the message is null, and the
                                            // dialog is closed.
                                            message = failure.message
                                                ?: "账号操作未完成，请重试"
                                            error = true
                                            confirmation = null
                                        } finally {
                                            // Runs on success, failure and cancellation alike, so
                                            // the local busy flag never stays stuck on.
                                            busy = false
                                        }
                                    }
                                }
                            }
                        }
                    },
                    enabled = !isBusy,
                    modifier = Modifier.fillMaxWidth()
                )
                DialogSecondaryAction("取消", remember { { confirmation = null } }, enabled = !isBusy)
            },
            content = {
                if (logout) {
                    Text("退出后会清除本机登录状态。重新登录同一微信账号后，可以查询会员权益；扫描记录和已导出的文件会保留。")
                } else if (mode == "delete-final") {
                    // Profile may be null here because deletion is offered with only a registered
                    // number, hence the local-account name fallback.
                    Text(
                        "当前账号：${profile?.displayName ?: "本机账号"}\n" +
                            "\n" +
                            "确认后会提交注销申请。服务器确认成功后才会清除本机账号，不会因重新打开 App 自动注册。此操作无法撤销，已导出的照片和视频会保留。"
                    )
                } else {
                    Text(
                        "注销后，将无法再通过当前账号使用会员权益。请先处理待确认的支付，并保存需要的内容。\n" +
                            "\n" +
                            "账号注销无法撤销；已保存到系统相册的照片和视频不受影响。"
                    )
                }
            }
        )
    }
}
