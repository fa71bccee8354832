package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.LibraryPage
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaOrder
import com.rennefen.recovery.core.recovery.PreviewDisplaySize
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import com.rennefen.recovery.design.components.DialogSecondaryAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Members used here but declared elsewhere in this file:
// private fun stateLabel(value: String): String
// private fun problemLabel(reason: ScanInterruption): String
// private fun candidateCount(z: Boolean, summary: ScanTaskSummary): Long
// private fun readSummary(state: MutableState<ScanTaskSummary?>): ScanTaskSummary?
// private fun setDialogVisible(state: MutableState<Boolean>, z: Boolean)
// internal fun readFilter(state: MutableState<MediaFilter>): MediaFilter
// private fun setFilterExpanded(state: MutableState<Boolean>, z: Boolean)
// private fun setOrderExpanded(state: MutableState<Boolean>, z: Boolean)
// internal fun setSelectedIndex(state: MutableState<Int>, i: Int)
// private fun setFilter(state: MutableState<MediaFilter>, filter: MediaFilter)
// internal fun setSelectedIds(state: MutableState<List<String>>, list: List<String>)
// internal fun setItems(state: MutableState<List<LibraryItem>>, list: List<LibraryItem>)
// private fun BoxWithConstraintsScope.ResultsBoxContent(item: LibraryItem, scope: CoroutineScope, library: MediaLibrary, access: PreviewAccess, state: MutableState<Boolean>, state1: MutableState<Boolean>, state2: MutableState<Float>, state3: MutableState<Boolean>, list: List<LibraryItem>, state4: MutableState<List<String>>, state5: MutableState<List<LibraryItem>>, state6: MutableState<Int>, function: () -> Unit, state7: MutableState<PreviewFrame?>, state8: MutableState<PreviewDisplaySize?>, state9: MutableState<Float>, function1: () -> Unit, feed1: ResultFeed, state10: MutableState<MediaFilter>, gate: ExportGate)

// Opens the preview at the chosen item and snapshots the list it was picked from.
private fun onItemSelected(
    images: List<LibraryItem>,
    selectedIds: MutableState<List<String>>,
    items: MutableState<List<LibraryItem>>,
    selectedIndex: MutableState<Int>,
    item: LibraryItem,
) {
    setSelectedIds(selectedIds, listOf(item.id))
    // toList() copies the list, so later changes to images do not shift the preview's list or
    // invalidate the stored index.
    setItems(items, images.toList())
    // If the item is not in images, indexOfFirst yields -1 and that is what gets stored. The index
    // is taken from the same list just copied into items, so it always lines up with that
    // snapshot.
    setSelectedIndex(selectedIndex, images.indexOfFirst { it.id == item.id })
}

private fun requestExport(gate: ExportGate, page: LibraryPage?, library: MediaLibrary, id: ScanTaskId) {
    // A null page counts as zero selected items, both inside and outside the view. The export is
    // handed to the gate as a callback rather than run here.
    gate.request(page?.selected ?: 0L, page?.selectedOutside ?: 0L) { library.exportSelection(id) }
}

@Composable
internal fun ColumnScope.SummaryDialogActions(dialogVisible: MutableState<Boolean>) {
    // Keyed on the state object, so the same dismiss lambda is reused across recompositions until
    // a different state is passed in.
    val onDismiss = remember(dialogVisible) { { setDialogVisible(dialogVisible, false) } }
    DialogSecondaryAction("继续浏览", onDismiss)
}

@Composable
internal fun ColumnScope.SummaryDialogBody(summaryState: MutableState<ScanTaskSummary?>, isVideo: Boolean) {
    // A null summary falls through to the loading text at the end of the block.
    readSummary(summaryState)?.let { summary ->
        Text(
            stateLabel(summary.state.name),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "已发现 ${candidateCount(isVideo, summary)} 项${if (isVideo) "视频" else "照片"} · 已检查 " +
                "${summary.stats.contentChecked} 项",
        )
        // Failed reads take precedence. When both counts are positive, only the failure line is
        // shown, not the unresolved-check line.
        if (summary.stats.contentFailed > 0L) {
            Text("${summary.stats.contentFailed} 项暂时无法读取")
        } else if (summary.stats.unresolvedIssues > 0L) {
            Text("部分目录或文件尚未完成检查")
        }
        if (summary.interruption != null) {
            Text(problemLabel(summary.interruption))
        }
        // This reassurance appears whenever either problem count is positive, including when only
        // the unresolved message was hidden above.
        if (summary.stats.contentFailed > 0L || summary.stats.unresolvedIssues > 0L) {
            Text("其他已找到的内容仍可继续浏览。")
        }
    } ?: Text("正在读取扫描记录…")
}

private fun onFilterSelected(
    scope: CoroutineScope,
    filter: MutableState<MediaFilter>,
    filterExpanded: MutableState<Boolean>,
    gridState: LazyGridState,
    selected: MediaFilter,
) {
    setFilter(filter, selected)
    setFilterExpanded(filterExpanded, false)
    // A new filter changes the result list, so the grid jumps back to the first item. scrollToItem
    // suspends, which is why it runs in the scope.
    scope.launch { gridState.scrollToItem(0) }
}

private fun onOrderSelected(
    scope: CoroutineScope,
    filter: MutableState<MediaFilter>,
    orderExpanded: MutableState<Boolean>,
    gridState: LazyGridState,
    selected: MediaOrder,
) {
    // copy keeps every other field of the current filter and replaces only the order.
    setFilter(filter, readFilter(filter).copy(selected))
    setOrderExpanded(orderExpanded, false)
    // Same reset to the top as for a filter change, since reordering moves every item.
    scope.launch { gridState.scrollToItem(0) }
}

private fun readSelectionFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSelectionFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPreviewFrame(state: MutableState<PreviewFrame?>): PreviewFrame? = state.value

private fun readPreviewSize(state: MutableState<PreviewDisplaySize?>): PreviewDisplaySize? = state.value

internal fun readZoom(state: MutableState<Float>): Float = state.value

internal fun setZoom(state: MutableState<Float>, value: Float) {
    state.value = value
}

internal fun readOffsetX(state: MutableState<Float>): Float = state.value

internal fun setOffsetX(state: MutableState<Float>, value: Float) {
    state.value = value
}

internal fun readOffsetY(state: MutableState<Float>): Float = state.value

internal fun setOffsetY(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readLeaving(state: MutableState<Boolean>): Boolean = state.value

internal fun setLeaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onSelectionDisplayed(library: MediaLibrary, item: LibraryItem, selectedVisible: MutableState<Boolean>) {
    // Sends the flag's value at the moment of the call. Later changes to selectedVisible are not
    // reported by this call.
    library.selectionDisplayed(item.id, readSelectionFlag(selectedVisible))
}

@Composable
internal fun ResultsPreviewSurface(
    item: LibraryItem,
    scope: CoroutineScope,
    library: MediaLibrary,
    access: PreviewAccess,
    selectedVisible: MutableState<Boolean>,
    leaving: MutableState<Boolean>,
    selectedOffset: MutableState<Float>,
    filterExpanded: MutableState<Boolean>,
    images: List<LibraryItem>,
    selectedIds: MutableState<List<String>>,
    items: MutableState<List<LibraryItem>>,
    selectedIndex: MutableState<Int>,
    onBack: () -> Unit,
    loadedFrame: MutableState<PreviewFrame?>,
    loadedSize: MutableState<PreviewDisplaySize?>,
    selectedZoom: MutableState<Float>,
    visibleChanged: () -> Unit,
    feed: ResultFeed,
    filter: MutableState<MediaFilter>,
    gate: ExportGate,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFF171717),
        contentColor = Color.White,
    ) {
        // BoxWithConstraints exposes the available size to ResultsBoxContent through its receiver
        // scope.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            ResultsBoxContent(
                item, scope, library, access, selectedVisible, leaving, selectedOffset, filterExpanded, images,
                selectedIds, items, selectedIndex, onBack, loadedFrame, loadedSize, selectedZoom, visibleChanged,
                feed, filter, gate,
            )
        }
    }
}
