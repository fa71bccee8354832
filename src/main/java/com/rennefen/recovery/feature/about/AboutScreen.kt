/*
 * Builds the About screen: app name and version, legal links, an ICP filing lookup, cache
 * cleaning, privacy-consent withdrawal and a copyable privacy contact email. Screen state such as
 * the cache report, busy flags, the status message, the error flag and dialog visibility lives in
 * remembered MutableState holders. The holders themselves are passed to suspend helpers, which
 * write results back into them and so recompose the screen. On first composition a LaunchedEffect
 * reads the cache report without cleaning, and the dialogs launch their work in the composition's
 * coroutine scope. updateCache uses its busy flag to refuse overlapping runs and reports each
 * outcome through the message and error states.
 */
package com.rennefen.recovery.feature.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.maintenance.CacheReport
import com.rennefen.recovery.core.maintenance.cacheSizeLabel
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.AppBrandMark
import com.rennefen.recovery.design.components.CompanyFoot
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryDialog
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.feature.support.SupportPage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AboutScreen(container: AppContainer, onNavigate: (AppRoute) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val privacy by container.privacy.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Both the holder and a delegate are kept. The holder goes to helpers that write into it, and
    // the delegate is read during composition.
    val cacheState = remember { mutableStateOf<CacheReport?>(null) }; val cache by cacheState
    val cacheBusyState = remember { mutableStateOf(false) }; val cacheBusy by cacheBusyState
    val workingState = remember { mutableStateOf(false) }; val working by workingState
    val messageState = remember { mutableStateOf<String?>(null) }; var message by messageState
    val errorState = remember { mutableStateOf(false) }; var error by errorState
    var showCleanConfirm by remember { mutableStateOf(false) }
    val showWithdrawConfirmState = remember { mutableStateOf(false) }; var showWithdrawConfirm by showWithdrawConfirmState

    // Keyed on container, so the report is read again only when the container instance changes.
    // Passing false only measures the cache and deletes nothing.
    LaunchedEffect(container) {
        updateCache(container, cacheBusyState, cacheState, messageState, errorState, false)
    }
    SupportPage("关于", onBack, modifier) {
        Column(
            Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AppBrandMark(size = 68.dp)
            Text("照片视频恢复", fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
            Text("版本 ${container.platform.appVersion}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        SettingsGroup("协议与信息") {
            LegalType.entries.forEach { type -> ActionRow(type.title, { onNavigate(AppRoute.Legal(type)) }, showDivider = true) }
            AboutDetailRow("ICP备案号", {
                // Taps are ignored while another operation holds working, so the lookup cannot be
                // launched twice.
                if (!working) scope.launch { openIcpRecord(container, workingState, messageState, errorState) }
            }, container.publicInformation.icpFilingNumber.ifBlank { "备案信息待补充" }, "工信部查询", RecoveryIcon.Privacy)
        }
        SettingsGroup("存储与隐私") {
            // The trailing label shows "读取中" while cache work runs, then the size from afterBytes
            // once a report exists. It shows "重试" when there is no report, for example after the
            // first read failed. The confirmation opens only when no cache or other work is
            // running.
            AboutDetailRow("清理缓存", { if (!cacheBusy && !working) showCleanConfirm = true }, "清理预览和播放临时文件", if (cacheBusy) "读取中" else cache?.let { cacheSizeLabel(it.afterBytes) } ?: "重试", RecoveryIcon.Refresh, showDivider = true)
            // If consent is already withdrawn and there is no error, a tap only shows a notice and
            // does not reopen the dialog. A pending privacy error shows "重试" and lets the dialog
            // open again.
            ActionRow("撤回隐私授权", { if (!working && !privacy.busy) { if (privacy.withdrawn && privacy.error == null) { message = "隐私授权已撤回，再次使用联网服务时需要重新同意"; error = false } else showWithdrawConfirm = true } }, trailing = when { privacy.error != null -> "重试"; privacy.withdrawn -> "已撤回"; else -> null }, icon = RecoveryIcon.Privacy)
        }
        SettingsGroup("隐私联系") {
            AboutDetailRow("隐私联系邮箱", {
                // A failed copy is caught and shown as an error, and the address stays visible as
                // the row's subtitle.
                try { clipboard.setText(AnnotatedString(container.publicInformation.privacyContactEmail)); message = "邮箱已复制，可通过邮件提出隐私请求"; error = false } catch (e: Exception) { message = "未能复制邮箱，请手动记录下方地址"; error = true }
            }, container.publicInformation.privacyContactEmail, "复制", RecoveryIcon.Privacy)
        }
        Caption("隐私投诉、资料查阅或删除、账号注销及售后，可通过邮件联系我们。拒绝或撤回隐私授权后仍可使用此联系方式，无需先连接客服。")
        message?.let { InlineStatus(it, error = error) }
        CompanyFoot()
    }
    // Dismissal is ignored while cache work is running, so the dialog stays open until that work
    // finishes.
    if (showCleanConfirm) RecoveryDialog("清理缓存？", { if (!cacheBusy) showCleanConfirm = false }, actions = { PrimaryActionButton("清理缓存", {
            // The dialog closes before the clean is launched, so the outcome is shown in the
            // inline status below the groups.
            showCleanConfirm = false
            scope.launch { refreshCache(container, cacheBusyState, cacheState, messageState, errorState) }
        }, Modifier.fillMaxWidth(), enabled = !cacheBusy); DialogSecondaryAction("取消", { showCleanConfirm = false }) }, content = clearNoticeText)
    // On success the user is sent Home, where consent is asked again. The dialog closes after
    // either outcome, and working blocks double submission meanwhile.
    if (showWithdrawConfirm) RecoveryDialog("撤回隐私授权？", { if (!working) showWithdrawConfirm = false }, actions = {
        PrimaryActionButton(if (working) "正在撤回" else "确认撤回", { if (!working) scope.launch { withdrawAndNavigateHome(container, onNavigate, workingState, showWithdrawConfirmState, messageState, errorState) } }, Modifier.fillMaxWidth(), enabled = !working)
        DialogSecondaryAction("保留授权", { showWithdrawConfirm = false }, enabled = !working)
    }, content = undoNoticeText)
}

@Composable
private fun AboutDetailRow(title: String, onClick: () -> Unit, subtitle: String, trailing: String, icon: RecoveryIcon, showDivider: Boolean = false) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // On narrow or large-font layouts the trailing text moves under the subtitle.
        val compact = maxWidth / LocalDensity.current.fontScale < 260.dp
        ActionRow(title, onClick, subtitle = if (compact) "$subtitle\n$trailing" else subtitle, trailing = if (compact) null else trailing, icon = icon, showDivider = showDivider)
    }
}

// Reads the cache report, or cleans the cache first when clean is true.
internal suspend fun updateCache(
    container: AppContainer,
    cacheBusyState: MutableState<Boolean>,
    cacheState: MutableState<CacheReport?>,
    messageState: MutableState<String?>,
    errorState: MutableState<Boolean>,
    clean: Boolean,
) {
    // These local delegates write through to the caller's holders, so every assignment below is
    // visible to the screen.
    var cacheBusy by cacheBusyState; var cache by cacheState; var message by messageState; var error by errorState
    // A call made while another run is in progress is dropped silently and does not queue.
    if (cacheBusy) return
    cacheBusy = true
    try {
        if (clean) {
            val reason = container.cacheBlockReason()
            // When a block reason exists, check throws IllegalStateException carrying that reason,
            // so nothing is deleted. The generic catch below turns the reason into the status
            // message.
            check(reason == null) { reason.orEmpty() }
        }
        cache = container.cacheMaintenance.maintain(clean)
        if (clean) {
            val report = checkNotNull(cache)
            // Failure is tested first, so a partial clean is reported as failure even when some
            // bytes were freed. For example, failedFiles 2 gives the retry message and sets error
            // to true. failedFiles 0 with freedBytes 0 gives the nothing-to-clean message.
            message = when {
                report.failedFiles > 0 -> "已释放 ${cacheSizeLabel(report.freedBytes)}，部分缓存未能清理，请重试"
                report.freedBytes <= 0L -> "暂无可清理的缓存"
                else -> "已释放 ${cacheSizeLabel(report.freedBytes)}"
            }
            error = report.failedFiles > 0
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the screen is not shown as an error. This catch
        // must come before the Exception catch because CancellationException is itself an
        // Exception.
        throw e
    } catch (e: Exception) {
        // If maintain throws, cache keeps its previous report, because the assignment never
        // happens.
        message = e.message ?: "缓存处理未完成，请稍后重试"
        error = true
    } finally {
        // The finally block runs even on cancellation, so the flag cannot stay set and block later
        // calls.
        cacheBusy = false
    }
}
