/*
 * Shows the stored manual recovery draft as a read-only summary before the user moves on to
 * membership. On entry a LaunchedEffect loads the draft from container.manualRecoveryRequest into
 * local state. That state drives the grouped service cards, the count and estimate card, the
 * Chinese mirror text and which buttons are enabled. Navigation buttons pass an AppRoute to
 * onNavigate, and copying writes the mirror text to the clipboard. Clearing goes through a
 * confirmation dialog that wipes both stored drafts in a coroutine before resetting the local
 * state.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.ManualRecoveryDraft
import com.rennefen.recovery.design.components.AppCard
import com.rennefen.recovery.design.components.AppNotice
import com.rennefen.recovery.design.components.ButtonTone
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.NoticeTone
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryDialog
import com.rennefen.recovery.design.components.SecondaryActionButton
import com.rennefen.recovery.design.theme.recoveryTypography
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun RequestSummaryScreen(
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
) {
    // Null until a load succeeds; a failed load leaves whatever value the draft already held.
    var draft by remember { mutableStateOf<ManualRecoveryDraft?>(null) }
    var loadFailed by remember { mutableStateOf<String?>(null) }
    var copyDone by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    var copyGeneration by remember { mutableStateOf(0) }
    val clipboardManager = LocalClipboardManager.current
    val coroutineScope = rememberCoroutineScope()
    // Reloads the stored draft whenever the container or the generation counter changes.
    LaunchedEffect(container, copyGeneration) {
        try {
            draft = container.manualRecoveryRequest.load()
            loadFailed = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            loadFailed = "暂时无法读取草稿，请重试。"
        }
    }
    // The membership button is enabled only once a loaded draft has at least one selected code;
    // while the draft is null or its selection is empty it stays disabled.
    FlowPage(
        title = "确认服务需求",
        onBack = onBack,
        footer = {
            PrimaryActionButton(
                text = "查看会员服务",
                onClick = remember(onNavigate) { { onNavigate(AppRoute.Membership()) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = draft?.selected?.isNotEmpty() == true,
            )
            TextButton(
                onClick = remember(onNavigate) { { onNavigate(AppRoute.CustomerSupport) } },
            ) {
                Text(text = "需要协助", maxLines = 1)
            }
        },
    ) {
        Text(text = "以下为您选择的服务项目。点击「查看会员服务」后将前往您的会员中心，在有效期内享受免费解读服务。", style = recoveryTypography.body)
        val selected = draft?.selected.orEmpty()
        if (selected.isEmpty()) {
            AppCard {
                EstimateRow(label = "已选择", value = "暂未选择", emphasized = true)
            }
        } else {
            // Groups selected codes by module in RequestModules order, keeping selection order
            // within a module; for example, selected [b1, a1] with a1 in the first module and b1
            // in the second gives one card holding a1, then one holding b1, and a code found in no
            // module gets no row.
            RequestModules.forEach { module ->
                val items = selected.mapNotNull { code ->
                    module.items.firstOrNull { item -> item.code == code }
                }
                if (items.isNotEmpty()) {
                    AppCard {
                        Text(text = module.title, style = recoveryTypography.sectionTitle)
                        // Each item is passed as selected with a no-op click, so the summary shows
                        // the choices without letting them be toggled here.
                        items.forEach { item ->
                            SelectableServiceItem(item = item, selected = true, onClick = {})
                        }
                    }
                }
            }
        }
        AppCard {
            // Counts every selected code, including any that matched no module item and so has no
            // row above; the estimate likewise receives the full list.
            EstimateRow(label = "已选择", value = "${selected.size} 项", emphasized = true)
            EstimateRow(label = "预估费用", value = ServiceCatalog.moneyLabel(EstimateCalculator.calculate(selected)))
            EstimateRow(label = "会员福利", value = "有效期内免费解读")
        }
        AppCard {
            Text(text = "候选线索（中文镜像）", style = recoveryTypography.sectionTitle)
            AppNotice(message = "以下文本仅供核对，请在独立应用内填写加密草稿。", tone = NoticeTone.Warning)
            Text(text = draft?.toMirror() ?: "暂未填写", style = recoveryTypography.body)
            // loadFailed is a delegated var and cannot be smart-cast, so orEmpty supplies the
            // non-null String the notice needs.
            if (loadFailed != null) {
                AppNotice(message = loadFailed.orEmpty(), tone = NoticeTone.Error)
            }
            SecondaryActionButton(
                label = "前往独立应用填写草稿",
                onClick = remember(onNavigate) { { onNavigate(AppRoute.ExternalDraft) } },
            )
            SecondaryActionButton(
                label = if (copyDone) "已复制" else "复制中文镜像",
                enabled = draft != null,
                onClick = {
                    val current = draft
                    if (current != null) {
                        // Copies the same mirror text shown above; copyDone then keeps the label
                        // at 已复制 until the clear action resets it.
                        clipboardManager.setText(AnnotatedString(current.toMirror()))
                        copyDone = true
                    }
                },
            )
            SecondaryActionButton(
                label = "加载草稿",
                onClick = remember(onNavigate) { { onNavigate(AppRoute.DecryptDraft) } },
            )
            SecondaryActionButton(
                label = "清空本机草稿",
                tone = ButtonTone.Danger,
                onClick = remember { { showClearConfirm = true } },
            )
        }
    }
    if (showClearConfirm) {
        RecoveryDialog(
            title = "清空本机草稿？",
            onDismiss = remember { { showClearConfirm = false } },
            actions = {
                PrimaryActionButton(
                    text = "清空",
                    onClick = {
                        showClearConfirm = false
                        coroutineScope.launch {
                            // Both stores are cleared before the local state is reset, so the
                            // screen shows an empty draft only after the clear and the discard
                            // have returned; the launch runs in the composition's scope and is
                            // cancelled if the screen leaves.
                            container.manualRecoveryRequest.clear()
                            container.pendingSecureDraft.discard()
                            draft = null
                            copyDone = false
                            loadFailed = null
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        ) {
            Text(text = "将添加一条 tombstone 标记本地加密草稿已清空。")
        }
    }
}
