/*
 * Shows a dialog that follows one export batch by polling its status summary and offers actions
 * that fit the outcome. The generic composable polls `load` every 450 ms inside a LaunchedEffect
 * until the summary reaches a finished state. The loop restarts when the batch id, an internal
 * watch key or the caller's refreshKey changes. Buttons run their suspend callbacks through
 * `action`, which shares one failure message with the poll loop. Cancel and retry bump the watch
 * key so polling resumes. The MediaLibrary overload wires those callbacks to library calls, sends
 * retry through an export gate, and bumps refreshKey when the gate host calls back.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.core.product.MembershipService
import com.rennefen.recovery.core.product.UnconfiguredMembershipService
import com.rennefen.recovery.core.recovery.ExportSummary
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryDialog
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.SymbolTile

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Success needs every item to succeed in a Completed batch. For example, Completed with total 5,
 * succeeded 5 and failed 0 is true, but Completed with total 0 is false.
 */
fun ExportSummary.isSuccessful(): Boolean =
    state == "Completed" && total > 0L && succeeded == total && failed == 0L

/**
 * Any other state string, including an unknown one, counts as still running, so polling goes on.
 */
fun ExportSummary.isFinished(): Boolean =
    state in listOf("Completed", "Partial", "Failed", "Cancelled", "Interrupted")

@Composable
fun ExportFeedback(
    batchId: String,
    load: suspend () -> ExportSummary?,
    onDismiss: () -> Unit,
    onOpen: suspend () -> Unit,
    onRetry: suspend () -> Unit,
    onCancel: suspend () -> Unit,
    onAlbum: (() -> Unit)? = null,
    refreshKey: Int = 0,
) {
    // Holding load in updated state lets the running loop call the newest lambda without
    // restarting the effect on each recomposition.
    val currentLoad = rememberUpdatedState(load)
    // Summary and failure reset when batchId changes. The watch key is not keyed to batchId and
    // keeps its count.
    val summary = remember(batchId) { mutableStateOf<ExportSummary?>(null) }
    val failure = remember(batchId) { mutableStateOf<String?>(null) }
    // This counter only restarts the polling effect when it is incremented.
    val watchKey = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(batchId, watchKey.value, refreshKey) {
        // Poll the export status until it reaches a finished state.
        val readError = "暂时无法读取导出状态，任务可能仍在进行。"
        while (isActive) {
            try {
                // A null result keeps the previous summary on screen and polls again.
                currentLoad.value()?.also { latest ->
                    summary.value = latest
                    // A good read clears only the polling error, so a failure message from a
                    // button action stays visible.
                    if (failure.value == readError) failure.value = null
                    // Returning ends polling for good, until a key of the effect changes.
                    if (latest.isFinished()) return@LaunchedEffect
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the loop stops when keys change or the dialog leaves
                // composition, instead of showing the read error.
                throw error
            } catch (_: Exception) {
                failure.value = readError
            }
            // The same wait follows failed reads, so errors are retried at the normal pace.
            delay(450)
        }
    }
    val current = summary.value
    val successful = current?.isSuccessful() == true
    val finished = current?.isFinished() == true
    RecoveryDialog(
        title = when {
            // The order of cases matters: success comes first, then Cancelled and Interrupted. Any
            // other finished state, such as Failed, gets the partial title.
            successful -> "导出成功"; current?.state == "Cancelled" -> "导出已取消"
            current?.state == "Interrupted" -> "导出已中断"; finished -> "部分内容未导出"; else -> "正在导出"
        },
        onDismiss = onDismiss,
        icon = {
            when {
                successful -> SymbolTile(RecoveryIcon.Check)
                finished -> SymbolTile(RecoveryIcon.Info)
                else -> CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
            }
        },
        actions = {
            if (successful || current?.succeeded?.let { it > 0 } == true) {
                // The open button shows as soon as one item has succeeded, even while running or
                // after a failure. A null savedToGallery picks the gallery label. The retry button
                // also clears the summary so stale counts vanish until the next poll.
                PrimaryActionButton(
                    if (current?.savedToGallery == false) "打开已保存文件" else "去相册查看",
                    { action(scope, failure) { onOpen() } },
                    Modifier.fillMaxWidth()
                )
            } else if (!finished) DialogSecondaryAction("停止导出", { action(scope, failure) { onCancel(); watchKey.value += 1 } })
            if (finished && !successful) PrimaryActionButton("重试未完成项目", { action(scope, failure) { onRetry(); summary.value = null; watchKey.value += 1 } }, Modifier.fillMaxWidth())
            onAlbum?.let { if (successful) DialogSecondaryAction("查看恢复相册", it) }
            DialogSecondaryAction(
                if (finished) "返回" else "后台继续",
                onDismiss,
            )
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                current?.also { latest ->
                    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp)).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // The pending count is total minus succeeded minus failed, floored at
                        // zero. For example, 10 − 6 − 1 gives 3, and counts that don't add up
                        // never show a negative number.
                        listOf(latest.succeeded to "已导出", latest.failed to "未导出", (latest.total - latest.succeeded - latest.failed).coerceAtLeast(0L) to "处理中").forEach { (count, label) ->
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                Text(count.toString(), color = MaterialTheme.colorScheme.onSurface, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = 31.sp)
                                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 17.sp)
                            }
                        }
                    }
                }
                Text(when {
                    // The `!!` holds because successful is only true for a non-null summary.
                    successful -> current!!.let { if (it.savedToGallery) "已保存 ${it.succeeded} 项到系统相册。" else "已保存到你选择的位置。" }
                    current != null -> "已导出 ${current.succeeded} / ${current.total} 项"
                    else -> "正在准备原文件副本，请稍候。"
                })
                if (current != null && !finished && current.total > 0) {
                    // Failed items count as processed, so 6 succeeded plus 1 failed of 10 gives
                    // 0.7. The total > 0 check avoids dividing by zero.
                    LinearProgressIndicator({ ((current.succeeded + current.failed).toFloat() / current.total).coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                }
                // Only show service errors that carry CJK text.
                current?.error?.takeIf { message -> message.any { it.code in 0x4E00..0x9FFF } }?.also {
                    // Long service messages are cut to 130 characters.
                    Text(it.take(130), color = MaterialTheme.colorScheme.error)
                }
                failure.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}

@Composable
fun ExportFeedback(library: MediaLibrary, batchId: String, onDismiss: () -> Unit, onAlbum: (() -> Unit)? = null, membership: MembershipService = UnconfiguredMembershipService, onMembership: (() -> Unit)? = null) {
    // Raising retention changes refreshKey, which restarts polling after the gate host reports
    // back. The count resets for each batch.
    val gate = rememberExportGate(); val retention = remember(batchId) { mutableStateOf(0) }
    ExportFeedback(batchId, { library.exportStatus(batchId) }, onDismiss,
        {
            // Status is read again at click time. A null status or a null flag both open the
            // device gallery.
            val savedToGallery = library.exportStatus(batchId)?.savedToGallery != false
            if (savedToGallery) library.openDeviceGallery(batchId) else library.openExport(batchId)
        },
        {
            val status = library.exportStatus(batchId)
            // The retry count is the items not yet succeeded, at least 1. For example, total 10
            // with 7 succeeded gives 3, and a null status gives 1.
            val retryCount = ((status?.total ?: 1L) - (status?.succeeded ?: 0L)).coerceAtLeast(1L)
            // The library retry runs inside the gate's request block, which yields the batch id.
            // The destination label follows the same savedToGallery rule as the open button.
            gate.request(retryCount, destination = if (status?.savedToGallery == false) "原保存位置" else "系统相册") { library.retryExport(batchId); batchId }
        }, { library.cancelExport(batchId) }, onAlbum, retention.value)
    // The trailing lambda bumps retention so the dialog polls again.
    ExportGateHost(gate, membership, onMembership) { retention.value += 1 }
}

/**
 * Actions launch in the composition scope, so they end when the dialog leaves. The old message is
 * cleared first, and any exception other than cancellation becomes one generic failure message.
 */
private fun action(scope: CoroutineScope, failure: MutableState<String?>, block: suspend () -> Unit) {
    scope.launch {
        failure.value = null
        try { block() } catch (error: CancellationException) { throw error } catch (_: Exception) { failure.value = "操作未完成，请确认相册或文件仍可访问。" }
    }
}
