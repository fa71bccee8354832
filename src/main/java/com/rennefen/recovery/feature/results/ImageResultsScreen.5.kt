package com.rennefen.recovery.feature.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.mediaSizeLabel
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryDialog
import kotlinx.coroutines.CoroutineScope

// Body of the preview panel that sits inside the size-constrained box, with its header,
// zoom controls, watermark notice, paging row, media details and export actions.
@Composable
private fun BoxWithConstraintsScope.imageResultsBody(item: LibraryItem, scope: CoroutineScope, library: MediaLibrary, access: PreviewAccess, zoom: MutableState<Float>, panX: MutableState<Float>, panY: MutableState<Float>, idx: MutableState<Int>, siblings: List<LibraryItem>, showInfo: MutableState<Boolean>, previewUri: MutableState<String?>, previewCaption: MutableState<String?>, onUpgrade: (() -> Unit)?, exportError: MutableState<String?>, fitMode: MutableState<Boolean>, mixedMode: MutableState<Boolean>, onUpgradeClick: (() -> Unit)?, feed: ResultFeed, selected: MutableState<Boolean>, exportGate: ExportGate) {
    // Short screens or large font scales get a scrollable layout with a fixed-height preview.
    val isCompactPreview: Boolean = maxHeight < 500.dp || LocalDensity.current.fontScale >= 1.6f
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().then(if (isCompactPreview) Modifier.verticalScroll(rememberScrollState()) else Modifier)) {
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Closing clears both the uri and the caption.
            IconButton(onClick = {
                previewUri.value = null
                previewCaption.value = null
            }, modifier = Modifier.semantics { contentDescription = "关闭预览" }) { closeIcon() }
            Text(text = if (item.kind == MediaType.Video) "视频预览" else "照片预览", modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            // Only an exact zoom of 1 doubles. Any other zoom, such as 1.5 from a pinch, resets to
            // 1 and recentres the pan, so the reset view is never left offset.
            IconButton(onClick = {
                if (zoom.value == 1f) zoom.value = 2f else {
                    zoom.value = 1f
                    panX.value = 0f
                    panY.value = 0f
                }
            }, modifier = Modifier.semantics { contentDescription = "放大或复位" }) { zoomIcon() }
        }
        Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF252525)).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = if (access.watermarked) "普通预览 · 照片含水印，视频前 5 秒" else "会员完整预览", modifier = Modifier.weight(1f), color = Color(0xFFCCCCCC), fontSize = 11.sp, lineHeight = 19.sp)
            // The upgrade action stays visible but is disabled when no callback is supplied.
            TextButton(onClick = { onUpgrade?.invoke() }, enabled = onUpgrade != null) { WatermarkUpgradeLabel() }
        }
        val exportErrorValue = exportError.value
        if (exportErrorValue != null) Text(text = exportErrorValue, modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFFF9A9C))
        if (item.kind == MediaType.Video) {
            // The export lambda is recreated only when scope, library, item or access changes.
            val onVideoExport = remember(scope, library, item, access) { { launchExport(scope, exportError, exportItemAction(library, item, access)) } }
            TextButton(onClick = onVideoExport) { VideoExportLabel() }
        }
        // The swipe handler is rebuilt only when the sibling list or one of the state holders
        // changes, not on every recomposition.
        val pagingGesture = remember(zoom, panX, panY, idx, siblings) { swipeGestureHandler(siblings, zoom, panX, panY, idx) }
        // A weighted child cannot size itself inside a vertical scroll, so the compact layout uses
        // a fixed 240dp. clipToBounds keeps zoomed content inside the box. Keying on item.id and
        // the handler restarts the gesture handling after a page change.
        Box(modifier = (if (isCompactPreview) Modifier.height(240.dp) else Modifier.weight(1f)).fillMaxWidth().clipToBounds().pointerInput(item.id, pagingGesture), contentAlignment = Alignment.Center) {
            ProtectedPreview {
                BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    previewContent(item, fitMode, zoom, panX, panY, library, mixedMode, access, this)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Previous is enabled only above index 0, so a click never writes a negative index.
            TextButton(onClick = { idx.value = pageIndex(idx) - 1 }, enabled = pageIndex(idx) > 0) { PreviousPageLabel() }
            // The label is one-based: index 0 of 5 siblings reads "1 / 5".
            Text(text = "${pageIndex(idx) + 1} / ${siblings.size}", modifier = Modifier.weight(1f), color = Color(0xFFCCCCCC), fontSize = 12.sp, textAlign = TextAlign.Center)
            // Next is enabled only below lastIndex. With no siblings lastIndex is -1, so Next
            // stays disabled.
            TextButton(onClick = { idx.value = pageIndex(idx) + 1 }, enabled = pageIndex(idx) < siblings.lastIndex) { NextPageLabel() }
        }
        Column(modifier = Modifier.fillMaxWidth().background(Color(0xFF202020)).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = item.name, modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, maxLines = 2)
                IconButton(onClick = { showInfo.value = true }, modifier = Modifier.semantics { contentDescription = "媒体信息" }) { infoIcon() }
            }
            // A missing width or height prints "?", for example "JPEG · ? × 1080".
            Text(text = "${item.format} · ${item.width ?: "?"} × ${item.height ?: "?"} · ${mediaSizeLabel(item.size)}", color = Color(0xFFB0B0B0), fontSize = 11.sp)
            // This shortcut appears only while the preview is watermarked and a callback exists.
            if (access.watermarked && onUpgradeClick != null) TextButton(onClick = onUpgradeClick) { WatermarkPreviewLabel() }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The whole row is one toggle with a checkbox role, and the Checkbox has no
                // handler of its own, so a tap counts once and is announced once. The 48dp minimum
                // height gives a usable touch target.
                Row(modifier = Modifier.weight(1f).toggleable(value = selected.value, enabled = true, role = Role.Checkbox, onValueChange = { checked -> onSelectionToggled(item, selected, feed, library, previewCaption, scope, exportError, checked) }).heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = selected.value, onCheckedChange = null)
                    Text(text = if (selected.value) "已选择" else "选择", fontSize = 13.sp)
                }
                val onExportClick = remember(exportGate, library, item) { { exportFromGate(exportGate, library, item) } }
                // The export button takes 1.5 shares of the row and the selection toggle takes 1.
                PrimaryActionButton(label = "导出此项", onClick = onExportClick, modifier = Modifier.weight(1.5f))
            }
        }
        if (isInfoDialogVisible(showInfo)) {
            // The dismiss action and the footer button both just hide the dialog.
            val dismissInfo = remember(showInfo) { { setInfoDialogVisible(showInfo, false) } }
            RecoveryDialog(title = "媒体信息", onDismiss = dismissInfo, footer = {
                val onReturn = remember(showInfo) { { setInfoDialogVisible(showInfo, false) } }
                PrimaryActionButton(label = "返回预览", onClick = onReturn, modifier = Modifier.fillMaxWidth())
            }) {
                mediaInfoContent(item, library, exportGate, scope, showInfo, previewUri, mixedMode, previewCaption, exportError, this)
            }
        }
    }
}
