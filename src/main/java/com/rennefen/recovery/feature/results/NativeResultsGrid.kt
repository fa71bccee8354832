/*
 * Renders recovery results as a fixed-column lazy grid, plus the toolbar that sits above it. The
 * grid takes its rows in order: an optional full-width header, an empty or loading placeholder, a
 * full-width date heading before each group's tiles, and a footer that asks for more items or
 * offers a retry. Paging state lives with the caller, passed in as `more`, `loading` and
 * `loadError`, and is requested through `onLoadMore`. The toolbar measures its width, adjusted for
 * font scale, to choose between a one-row and a two-row layout, and reuses the same private action
 * composables in both.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.design.components.EmptyState

/**
 * Lays out the groups in order as full-width date headings followed by their tiles. Every item key
 * must be unique across the whole grid, because lazy grids reject duplicate keys. This means item
 * ids must not repeat between groups, and group keys must not repeat among themselves.
 */
@Composable
internal fun NativeResultsGrid(
    groups: List<ResultDateGroup>, library: com.rennefen.recovery.core.recovery.MediaLibrary,
    state: LazyGridState, columns: Int,
    onPreview: (LibraryItem) -> Unit, onSelect: (LibraryItem, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    more: Boolean, loading: Boolean, loadError: String?, onLoadMore: () -> Unit, emptyMessage: String,
    header: (@Composable () -> Unit)? = null,
) {
    // `GridCells.Fixed` rejects a column count of zero or less, so `columns` must be at least 1.
    // The side and bottom padding keeps the tiles off the edges and leaves room after the footer.
    LazyVerticalGrid(columns = GridCells.Fixed(columns), modifier = modifier, state = state, contentPadding = PaddingValues(start = 5.dp, top = 0.dp, end = 5.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // The header spans the full row and has its own content type, so its composition is never
        // reused for a tile.
        header?.let { item(key = "results-help", span = { GridItemSpan(maxLineSpan) }, contentType = "results-help") { it() } }
        // The placeholder appears only when no groups exist. It shows a spinner while the first
        // load runs and the empty state otherwise. The load-more footer below can still appear
        // alongside it.
        if (groups.isEmpty()) item(key = "empty", span = { GridItemSpan(maxLineSpan) }) { if (loading) Box(Modifier.fillMaxWidth().padding(36.dp), Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) } else EmptyState("当前没有可显示的结果", emptyMessage) }
        groups.forEach { group ->
            item(key = "date:${group.key}", span = { GridItemSpan(maxLineSpan) }) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(group.label, fontSize = 15.sp, lineHeight = 23.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Content types split video tiles from photo tiles, so only tiles of the same kind
            // reuse each other's composition while scrolling.
            itemsIndexed(group.items, key = { _, it -> it.id }, contentType = { _, it -> if (it.kind == MediaType.Video) "video" else "photo" }) { index, _ ->
                NativeResultsGridItem(group.items, index, library, onPreview, onSelect)
            }
        }
        // The footer is composed while more pages remain or after a failed load. As it scrolls
        // into view, composing it is what starts the next request.
        if (more || loadError != null) item(key = "load-more", span = { GridItemSpan(maxLineSpan) }) {
            // The total item count across all groups serves as the effect key. For example, 40
            // items growing to 80 after a page arrives restarts the effect, which requests the
            // page after that.
            val itemCount = groups.sumOf { group -> group.items.size }
            // Request the next page whenever the item count changes, unless the last load failed.
            LaunchedEffect(itemCount, loadError) { if (loadError == null) onLoadMore() }
            Box(Modifier.fillMaxWidth().padding(20.dp), Alignment.Center) {
                // After a failure, the automatic effect stops requesting and this button calls
                // `onLoadMore` directly. With no error, a spinner shows instead.
                if (loadError != null) androidx.compose.material3.TextButton(onClick = onLoadMore) { androidx.compose.material3.Text("重试") }
                else CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * A null `onClearSelection` hides the clear button. `selectionBusy` disables both selection
 * controls and replaces the select-all label.
 */
@Composable fun NativeResultsToolbar(mediaType: MediaType, onFilter: () -> Unit, onSort: () -> Unit, onSelectAll: () -> Unit, allSelected: Boolean = false, selectionEnabled: Boolean = true, selectionBusy: Boolean = false, onClearSelection: (() -> Unit)? = null, filterActive: Boolean = false) {
    // Padding is applied before measuring, so `maxWidth` already excludes the 12dp on each side.
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        // Dividing by font scale makes large text count as a narrower screen. For example, 360dp
        // at font scale 1.5 gives 240, which is below 270, so the stacked layout is chosen.
        val sizeScale = (maxWidth / LocalDensity.current.fontScale).value
        // Stacked layout: the type label and selection controls share the first row, and filter
        // and sort move to a second row.
        if (sizeScale < 270f) Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { TypeLabel(mediaType); Spacer(Modifier.weight(1f)); SelectionActions(onClearSelection, selectionBusy, onSelectAll, selectionEnabled, allSelected) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) { FilterAction(filterActive, onFilter); SortAction(onSort) }
        } else Row(Modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TypeLabel(mediaType)
            Spacer(Modifier.weight(1f))
            FilterAction(filterActive, onFilter)
            SortAction(onSort)
            SelectionActions(onClearSelection, selectionBusy, onSelectAll, selectionEnabled, allSelected)
        }
    }
}
/**
 * Any media type other than Photo falls through to the second label.
 */
@Composable private fun TypeLabel(mediaType: MediaType) = androidx.compose.material3.Text(if (mediaType == MediaType.Photo) "照片" else "视频", Modifier.background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(9.dp)).padding(horizontal = 12.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
/**
 * An active filter changes the button's colours, text weight and accessibility description
 * together, so the state is visible and is also announced.
 */
@Composable private fun FilterAction(filterActive: Boolean, onFilter: () -> Unit) = androidx.compose.material3.TextButton(onFilter, modifier = Modifier.heightIn(min = 44.dp).semantics(mergeDescendants = false) { contentDescription = if (filterActive) "筛选，已有筛选条件" else "筛选" }, shape = RoundedCornerShape(10.dp), colors = androidx.compose.material3.ButtonDefaults.textButtonColors(contentColor = if (filterActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, containerColor = if (filterActive) MaterialTheme.colorScheme.primaryContainer else Color.Transparent), contentPadding = PaddingValues(horizontal = 9.dp)) { com.rennefen.recovery.design.components.RecoveryIconView(com.rennefen.recovery.design.components.RecoveryIcon.Filter, modifier = Modifier.size(19.dp)); Spacer(Modifier.width(4.dp)); androidx.compose.material3.Text("筛选", fontSize = 12.sp, fontWeight = if (filterActive) FontWeight.SemiBold else FontWeight.Medium, lineHeight = 20.sp) }
@Composable private fun SortAction(onSort: () -> Unit) = androidx.compose.material3.TextButton(onSort, modifier = Modifier.heightIn(min = 44.dp).semantics(mergeDescendants = false) { contentDescription = "排序" }, shape = RoundedCornerShape(10.dp), colors = androidx.compose.material3.ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant), contentPadding = PaddingValues(horizontal = 9.dp)) { nativeSortLabel() }
@Composable private fun RowScope.SelectionActions(onClearSelection: (() -> Unit)?, selectionBusy: Boolean, onSelectAll: () -> Unit, selectionEnabled: Boolean, allSelected: Boolean) {
    onClearSelection?.let { androidx.compose.material3.IconButton(onClick = it, modifier = Modifier.size(44.dp).semantics(mergeDescendants = false) { contentDescription = "清空选择" }, enabled = !selectionBusy) { nativeClearSelectionIcon() } }
    // The label checks busy first, so "all selected" is shown only when no selection work is
    // running.
    androidx.compose.material3.TextButton(onSelectAll, enabled = selectionEnabled && !selectionBusy, contentPadding = PaddingValues(7.dp)) { androidx.compose.material3.Text(if (selectionBusy) "处理中" else if (allSelected) "全不选" else "全选", fontSize = 12.sp) }
}

/**
 * Passes the enclosing `RowScope` along, so the label can be laid out inside the sort button's
 * row.
 */
@Composable private fun RowScope.nativeSortLabel() = ComposableSingletonsNativeResultsGrid.sortLabel(this)

@Composable private fun nativeClearSelectionIcon() = ComposableSingletonsNativeResultsGrid.clearSelectionIcon()
