/*
 * Compose cards for the scan results screen: a summary for a stopped scan, a progress card for a
 * running one, a prompt to search by app, and a bottom bar for selection and export. Each card
 * renders only the counts and labels it is given and reports clicks through callbacks, so the
 * caller owns all scan and selection state. StoppedScanSummary and ScanSummaryCard share the same
 * padded, rounded surfaceVariant frame. In both, a null action label hides the button.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.PrimaryActionButton

/**
 * Only Photo gets the photo label; every other MediaType value gets the video label.
 */
private fun typeName(type: MediaType): String = if (type == MediaType.Photo) "照片" else "视频"

/**
 * Summary of a scan that is not running: its state, what was found, and the action that fits the
 * state (resume, reauthorize, rescan). A null action label shows no action.
 */
@Composable
internal fun StoppedScanSummary(
    stateText: String,
    candidates: Long,
    failed: Long,
    unresolved: Boolean,
    type: MediaType,
    actionLabel: String?,
    onAction: () -> Unit,
    onShowIssues: () -> Unit,
    actionEnabled: Boolean,
) {
    // Padding before background leaves an outer 16/8 dp margin outside the rounded fill. The
    // padding after it insets the content 16 dp inside the fill; swapping the order would paint
    // the margin too.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stateText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("已找到 $candidates 项${typeName(type)}", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A null label removes the button entirely instead of disabling it; actionEnabled only
            // matters once a label is given.
            actionLabel?.let { OutlinedButton(onClick = onAction, enabled = actionEnabled) { Text(it) } }
        }
        // Problems are only summarized here; the details dialog lists them.
        if (failed > 0L || unresolved) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When both conditions hold, the failed count wins and the unfinished-check text
                // is not shown. For example, failed = 3 with unresolved = true shows the count 3,
                // while failed = 0 with unresolved = true shows the generic text.
                Caption(if (failed > 0L) "$failed 项暂时无法读取" else "部分目录或文件尚未完成检查", Modifier.weight(1f))
                TextButton(onClick = onShowIssues) { Text("查看详情", fontSize = 12.sp) }
            }
        }
    }
}

/**
 * Progress card shown while scanning (and for stopped scans without app search): checked and
 * found counts, an indeterminate bar while scanning, and the state action.
 */
@Composable
internal fun ScanSummaryCard(
    title: String,
    checked: Long,
    candidates: Long,
    failed: Long,
    scanning: Boolean,
    actionLabel: String?,
    onAction: () -> Unit,
    actionEnabled: Boolean,
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            actionLabel?.let { OutlinedButton(onClick = onAction, enabled = actionEnabled) { Text(it) } }
        }
        // The bar is indeterminate because no total is passed in. It is left out entirely when
        // scanning is false, so the card gets shorter once scanning stops.
        if (scanning) LinearProgressIndicator(Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("已检查 $checked 项", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("已找到 $candidates 项", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The failed figure appears only when positive, so a scan with no failures shows just
            // the checked and found counts.
            if (failed > 0L) Text("$failed 项无法读取", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Offers the per-app search once a scan has stopped.
 */
@Composable
internal fun ResultAppSearchCard(onSearchApps: () -> Unit) {
    // The whole Surface is the click target, so tapping anywhere on the card calls onSearchApps;
    // there is no separate button.
    Surface(
        onClick = onSearchApps,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("没找到？还可以按应用查找", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Caption("选择微信、QQ 等应用，继续扫描其中的照片和视频。")
        }
    }
}

/**
 * Bottom bar with the selection count. Export is offered once anything is selected; items selected
 * outside the current filter are counted and can be cleared.
 */
@Composable
internal fun ResultSelectionFooter(
    selected: Long,
    outside: Long,
    onExport: () -> Unit,
    onClear: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("已选 $selected 项", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The clear link appears only with a positive outside count, so onClear cannot be
                // reached when every selected item is inside the filter.
                if (outside > 0L) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("含筛选外 $outside 项", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        TextButton(onClick = onClear) { Text("清空", fontSize = 11.sp) }
                    }
                }
            }
            // Export is disabled at zero selected. Matching weights give the button and the count
            // column equal shares of the row width.
            PrimaryActionButton("导出所选", onExport, Modifier.weight(1f), selected > 0L)
        }
    }
}
