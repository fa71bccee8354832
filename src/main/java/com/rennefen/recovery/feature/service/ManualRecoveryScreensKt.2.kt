package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.IosServiceIntro
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.RecoveryDialog
import com.rennefen.recovery.design.components.RecoveryIcon
import kotlinx.coroutines.launch

/**
 * Shows the saved manual-recovery draft with copy and clear actions. A null draft renders neither
 * the summary nor the empty prompt, only the status card.
 */
@Composable
fun RequestSummaryScreen(container: AppContainer, openRoute: (AppRoute) -> Unit) {
    // Read once per composition entry; only the clear action below reloads it, so edits made
    // elsewhere appear only when this screen is composed again.
    var draft by remember { mutableStateOf(container.manualRecoveryRepository.current()) }
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    var copiedSummary by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var reloadRequests by remember { mutableStateOf(0) }

    FlowPage {
        IosServiceIntro(
            title = "恢复需求摘要",
            subtitle = "这是你的咨询草稿，尚未提交或生成订单。",
        )
        // Summary, copy and clear controls appear only when at least one item is selected.
        draft?.takeIf { it.selected.isNotEmpty() }?.let { activeDraft ->
            FlowCard {
                Text("需求摘要", fontWeight = FontWeight.SemiBold)
                Text(
                    text = activeDraft.summary(),
                    fontSize = 14.sp,
                    lineHeight = 25.sp,
                )
            }
            SettingsGroup {
                ActionRow("修改需求", onClick = remember(openRoute) { { openRoute(AppRoute.ManualRequest()) } }, icon = RecoveryIcon.Document)
            }
            OutlinedButton(
                onClick = remember(clipboard, activeDraft) {
                    {
                        clipboard.setText(AnnotatedString(activeDraft.summary()))
                        copiedSummary = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("复制需求摘要")
            }
            if (copiedSummary) {
                InlineStatus("需求摘要已复制。进入客服后，可自行粘贴发送。")
            }
            TextButton(onClick = remember { { showClearConfirm = true } }) {
                Text("清空需求")
            }
        }

        // "== true" keeps a null draft out of this branch; only a loaded draft with nothing
        // selected shows the prompt.
        if (draft?.selected?.isEmpty() == true) {
            FlowCard {
                Text("还没有保存的恢复需求", fontWeight = FontWeight.SemiBold)
                Caption("选好需要协助的内容，保存后可在这里继续查看。")
                PrimaryActionButton(
                    "选择需要恢复的内容",
                    onClick = remember(openRoute) { { openRoute(AppRoute.ManualRequest()) } },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // A status message comes with a button that asks for another attempt.
        statusMessage?.let { message ->
            InlineStatus(
                text = message,
                showLoading = true,
            )
            TextButton(onClick = remember { { reloadRequests += 1 } }) {
                Text("查看下一条服务记录")
            }
        }
        FlowCard {
            Text("需求状态", fontWeight = FontWeight.SemiBold)
            Caption("先复制摘要或确认本机记录，再决定是否交给客服继续处理。")
            Text("提交状态：未提交")
            Text("订单状态：未生成订单")
            Text("人工处理状态：未开始")
            Text("联系状态：仅内容联系可用；数据不会自动上传")
            Text("当前权益：可选择需要恢复的通讯和私聊内容")
        }
    }

    if (showClearConfirm) {
        RecoveryDialog(onDismissRequest = { showClearConfirm = false }) {
            DialogSecondaryAction("取消", remember { { showClearConfirm = false } })
            TextButton(
                onClick = remember(scope, container) {
                    {
                        // The dialog closes immediately instead of waiting for the repository work
                        // in the coroutine.
                        showClearConfirm = false
                        // The scope comes from rememberCoroutineScope, so the clear is cancelled
                        // if this screen leaves composition first.
                        scope.launch {
                            container.manualRecoveryRepository.clear()
                            // Re-read after clearing so the page switches to the empty-draft
                            // prompt.
                            draft = container.manualRecoveryRepository.current()
                            // Reset so the "copied" notice does not refer to a summary that no
                            // longer exists.
                            copiedSummary = false
                            statusMessage = null
                        }
                    }
                },
            ) {
                Text("确认清空")
            }
        }
    }
}
