/*
 * Shows a per-scene recovery checklist and a list of scenes with saved progress, both backed by
 * container.recoveryGuidance. RecoveryGuidanceScreen loads the map from progress(), renders each
 * catalog check as a toggleable row, and saves every toggle through setChecked.
 * RecoveryPlansScreen loads the same map and lists only scenes that have at least one checked id,
 * each linking to its guide. Both rethrow CancellationException so leaving the screen still
 * cancels the coroutine, show other failures as a status message, and reload by incrementing a
 * retryToken key.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.product.RecoveryScene
import com.rennefen.recovery.core.support.RecoveryGuidanceCatalog
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.EmptyState
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.FlowTitle
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.SettingsGroup

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun RecoveryGuidanceScreen(scene: RecoveryScene, container: AppContainer, onNavigate: (AppRoute) -> Unit, onBack: () -> Unit) {
    val guidance = RecoveryGuidanceCatalog.forScene(scene)
    // checked and ready are keyed on scene, so opening another scene resets them, while status,
    // saving and retryToken are not keyed and carry over.
    var checked by remember(scene) { mutableStateOf<Set<String>>(emptySet()) }
    var ready by remember(scene) { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // This value only serves as a LaunchedEffect key, so incrementing it restarts the load.
    var retryToken by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    LaunchedEffect(scene, retryToken) {
        // Clearing ready first disables the toggles and the copy action while a reload is running.
        ready = false
        try {
            // A scene missing from the map gives an empty set, so the screen shows 0 checked
            // rather than failing.
            checked = container.recoveryGuidance.progress()[scene].orEmpty()
            ready = true
            status = null
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // On failure ready stays false, which keeps the rows disabled and shows the retry
            // action, and checked keeps whatever it held before.
            status = "排查记录读取失败，请重试；原记录仍保留。"
        }
    }

    FlowPage(guidance.title + "排查", onBack, footer = { PrimaryActionButton("联系客服", onClick = { onNavigate(AppRoute.CustomerSupport) }, modifier = Modifier.fillMaxWidth()) }) {
        FlowTitle(guidance.title, guidance.introduction)
        InlineStatus("按步骤自行检查，完成后可勾选记录。无需登录，不读取你的相册或聊天内容。")
        // ready takes priority, so the status text only picks the label while loading has not
        // succeeded; for example, 2 checked ids out of 5 checks reads 2 / 5.
        Text(if (ready) "已检查 ${checked.size} / ${guidance.checks.size} 项 · 保存在本机" else if (status != null) "排查进度未读取" else "正在读取排查记录", style = MaterialTheme.typography.labelLarge)
        guidance.checks.forEachIndexed { index, check ->
            FlowCard {
                Text("${index + 1}. ${check.title}", fontWeight = FontWeight.SemiBold)
                Text(check.instruction, style = MaterialTheme.typography.bodyMedium)
                // saving is set before the coroutine starts, so every row is disabled until
                // finally runs and two writes cannot overlap; it is the requested new value.
                Row(Modifier.fillMaxWidth().toggleable(value = check.id in checked, enabled = ready && !saving, role = Role.Checkbox, onValueChange = {
                    saving = true
                    scope.launch {
                        try {
                            // The local set is replaced with the set that setChecked returns
                            // rather than toggled in place, so the screen shows what the store
                            // reports.
                            checked = container.recoveryGuidance.setChecked(scene, check.id, it)
                            status = null
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            status = "这次进度未能保存，请重试。"
                        } finally {
                            saving = false
                        }
                    }
                }).heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    // onCheckedChange is null, so the checkbox only displays the state, and the
                    // Row's toggleable handles the click and the checkbox role.
                    Checkbox(checked = check.id in checked, onCheckedChange = null, enabled = ready && !saving)
                    Text("已检查：${check.title}")
                }
            }
        }
        status?.let { InlineStatus(it) }
        // This shows whenever ready is false, including while the first load is still running.
        if (!ready) DialogSecondaryAction("重试读取记录", { retryToken++ })
        // The summary lists every catalog check in order, each marked checked or unchecked,
        // followed by a note that checking does not mean files were recovered.
        DialogSecondaryAction("复制排查摘要", {
            val text = buildString {
                append("${guidance.title}排查记录").append('\n')
                guidance.checks.forEach { check -> append(if (check.id in checked) "已检查" else "未检查").append("：").append(check.title).append('\n') }
                append("由本人手动记录，不代表已找回文件。")
            }
            clipboard.setText(AnnotatedString(text))
            status = "排查摘要已复制，可自行粘贴；不会自动发送给客服。"
        }, enabled = ready && !saving)
        // The link action appears only when the guidance has a sourceUrl, and a non-Success result
        // is reported the same way as a thrown exception.
        guidance.sourceUrl?.let { url ->
            DialogSecondaryAction("查看 Apple 官方说明", {
                scope.launch {
                    try {
                        if (container.externalLinks.open(url) !is PlatformResult.Success) status = "暂时无法打开说明，请稍后重试。"
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        status = "暂时无法打开说明，请稍后重试。"
                    }
                }
            })
        }
        Caption("勾选进度只记录你已检查的步骤，不代表 App 已执行恢复。")
    }
}

@Composable
fun RecoveryPlansScreen(container: AppContainer, onNavigate: (AppRoute) -> Unit, onBack: () -> Unit) {
    // null means the data has not loaded yet, which keeps it distinct from an empty map that means
    // no records exist.
    var progress by remember { mutableStateOf<Map<RecoveryScene, Set<String>>?>(null) }
    var failed by remember { mutableStateOf(false) }
    var retryToken by remember { mutableStateOf(0) }
    LaunchedEffect(retryToken) {
        try { progress = container.recoveryGuidance.progress(); failed = false }
        catch (error: CancellationException) { throw error }
        catch (_: Exception) { failed = true }
    }
    FlowPage("我的排查记录", onBack) {
        FlowTitle("我的排查记录", "只保存在这台设备，不上传排查内容。")
        when {
            // failed is checked first, so a failed retry shows the error even if progress still
            // holds an earlier result.
            failed -> { InlineStatus("排查记录读取失败，原记录仍保留。"); DialogSecondaryAction("重试", { retryToken++ }) }
            progress == null -> CircularProgressIndicator()
            // orEmpty() is needed because a delegated var is not smart-cast after the null check
            // above.
            progress.orEmpty().isEmpty() -> { EmptyState("还没有排查记录", "选择一个场景，按步骤检查并勾选后，进度会保存在这里。") ; PrimaryActionButton("开始排查", onClick = { onNavigate(AppRoute.RecoveryScenes) }, modifier = Modifier.fillMaxWidth()) }
            else -> RecoveryGuidanceCatalog.all.filter { progress.orEmpty()[it.scene].orEmpty().isNotEmpty() }.forEach { guidance ->
                SettingsGroup {
                    // Scenes are listed in catalog order, and entries with empty sets are filtered
                    // out, so a scene whose checks were all unticked disappears from this list.
                    ActionRow(guidance.title, { onNavigate(AppRoute.RecoveryGuide(guidance.scene)) }, subtitle = "已检查 ${progress.orEmpty()[guidance.scene].orEmpty().size} / ${guidance.checks.size} 项", icon = RecoveryIcon.Book)
                }
            }
        }
    }
}
