/*
 * Shows export records as a scrollable list of cards under a top bar, with a return button pinned
 * below the list. Each ExportSummary drives one card. Its state string picks the heading, and its
 * succeeded, failed and total counts feed the large counter, the progress bar and the three-column
 * tally. The same state and counts decide which of the open, retry and cancel buttons appear. The
 * screen keeps no state of its own: actions go out through the callbacks with the record id, and
 * the caller recomposes with new data.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.core.recovery.ExportSummary
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.EmptyStateCard
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryTopBar

/**
 * Matching is exact and case-sensitive, so any unlisted or differently cased state gets the
 * generic pending-confirmation heading.
 */
private fun ExportSummary.statusTitle() = when (state) {
    "Queued" -> "等待导出"
    "Running" -> "正在导出你的选择"
    "CancelRequested" -> "正在停止导出"
    "Completed" -> "导出已完成"
    "Failed" -> "导出未完成"
    "Cancelled" -> "导出已取消"
    "Partial" -> "部分内容未导出"
    else -> "导出状态待确认"
}

@Composable
fun ExportScreen(
    exports: List<ExportSummary>,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onRetry: (String) -> Unit,
    onCancel: (String) -> Unit,
    error: String? = null
) {
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            RecoveryTopBar("导出记录", onBack)
        }
        // weight(1f) gives the list whatever height is left between the top bar and the bottom
        // Surface, so the return button stays visible however long the list grows.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // When an error is given, its banner is always the first item, above either the empty
            // card or the records.
            error?.let { item { InlineStatus(it, error = true) } }
            if (exports.isEmpty()) item { EmptyStateCard("还没有导出记录", "在扫描结果中选择内容后，按原文件导出。") }
            // Keying by id ties each card to its record across reorders; ids must be unique, since
            // duplicate keys make LazyColumn throw.
            items(exports, key = { it.id }) { export ->
                FlowCard {
                    Text(export.statusTitle(), fontSize = 23.sp, fontWeight = FontWeight.SemiBold, lineHeight = 33.sp)
                    Caption("按原有内容导出，不修改源文件")
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Bottom) {
                        Text("${export.succeeded}", fontSize = 44.sp, fontWeight = FontWeight.SemiBold, lineHeight = 52.sp)
                        Text(" / ${export.total} 项", Modifier.padding(bottom = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp)
                    }
                    // Failed items count as processed, so 3 succeeded plus 1 failed out of 8 gives
                    // 0.5. coerceIn clamps counts that exceed the total, and the total > 0 guard
                    // avoids dividing by zero.
                    if (export.total > 0L) LinearProgressIndicator(
                        progress = { ((export.succeeded + export.failed).toFloat() / export.total).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Column(Modifier.weight(1f)) { Text("${export.succeeded}", fontWeight = FontWeight.SemiBold); Caption("已导出") }
                        Column(Modifier.weight(1f)) { Text("${export.failed}", fontWeight = FontWeight.SemiBold); Caption("导出失败") }
                        // The remaining count is total minus succeeded minus failed, floored at
                        // zero so inconsistent counts never show a negative; for example, 8 - 3 -
                        // 1 = 4.
                        Column(Modifier.weight(1f)) { Text("${(export.total - export.succeeded - export.failed).coerceAtLeast(0)}", fontWeight = FontWeight.SemiBold); Caption("未完成") }
                    }
                    // Only errors that contain CJK characters are shown to the user
                    export.error?.takeIf { message -> message.any { it >= '\u4e00' && it < '\ua000' } }?.let { InlineStatus(it.take(160), error = true) }
                    // Open depends only on succeeded, so a failed or partial run still offers what
                    // it did export.
                    if (export.succeeded > 0) PrimaryActionButton("查看已导出内容", { onOpen(export.id) }, Modifier.fillMaxWidth())
                    // Retry also shows for Failed, Partial or Cancelled with zero failed items,
                    // such as a run cancelled before anything failed.
                    if (export.failed > 0 || export.state in setOf("Failed", "Partial", "Cancelled")) OutlinedButton({ onRetry(export.id) }, Modifier.fillMaxWidth()) { Text("重试失败项") }
                    // Once the state becomes CancelRequested the stop button disappears, so it
                    // cannot be pressed twice.
                    if (export.state in setOf("Queued", "Running")) TextButton({ onCancel(export.id) }) { Text("停止导出") }
                }
            }
        }
        // This button calls the same onBack as the top bar.
        Surface(color = MaterialTheme.colorScheme.surface) {
            Box(Modifier.fillMaxWidth().padding(20.dp)) { PrimaryActionButton("返回扫描结果", onBack, Modifier.fillMaxWidth()) }
        }
    }
}
