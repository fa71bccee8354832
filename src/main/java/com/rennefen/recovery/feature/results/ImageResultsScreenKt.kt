/*
 * Draws the image recovery results screen and its fullscreen item preview, and turns taps into
 * state writes or helper calls. ImageResultsContent reads the scan summary, feed, filter and page
 * state passed in by its caller. With no task it shows the scan start controls; with a task it
 * shows a summary card, a toolbar, a grouped results grid and a selection footer. Most actions run
 * as helper calls wrapped in run(scope, actionProblem), and the others write a MutableState or
 * invoke a callback. PreviewBox writes each frame's status and retained size back into
 * previewFrame and displaySize, and its next composition reads them to size and label the preview.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.LibraryPage
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaOrder
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.PreviewDisplaySize
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.ScanInterruption
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSessionController
import com.rennefen.recovery.core.recovery.ScanSource
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import com.rennefen.recovery.core.recovery.hasConstraints
import com.rennefen.recovery.core.recovery.isScanning
import com.rennefen.recovery.core.recovery.retainedDisplaySize
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.FlowTitle
import com.rennefen.recovery.design.components.HeroSurface
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryTopBar
import com.rennefen.recovery.design.components.ScanRulesNotice
import com.rennefen.recovery.feature.discovery.ScanTypeSelector
import kotlin.comparisons.minOf
import kotlinx.coroutines.CoroutineScope

// Body of the image results screen: the top bar, then either the scan start controls
// (no task yet) or the scan summary, toolbar and date-grouped results grid.
@Composable
internal fun BoxWithConstraintsScope.ImageResultsContent(
    taskId: ScanTaskId?,
    scope: CoroutineScope,
    onNewScan: (() -> Unit)?,
    currentTaskId: MutableState<String?>,
    loadProblem: MutableState<String?>,
    library: MediaLibrary,
    controller: ScanSessionController,
    onSearchApps: (() -> Unit)?,
    type: MediaType,
    showIssues: MutableState<Boolean>,
    selectionBusy: MutableState<Boolean>,
    feed: ResultFeed,
    filter: State<MediaFilter>,
    page: LibraryPage?,
    gridState: LazyGridState,
    previewIds: MutableState<List<String>>,
    previewItems: MutableState<List<LibraryItem>>,
    previewIndex: MutableState<Int>,
    exportGate: ExportGate,
    onBack: () -> Unit,
    summaryState: State<ScanTaskSummary?>,
    onContactSupport: (() -> Unit)?,
    typeName: MutableState<String>,
    mode: ScanMode,
    awaitingPicker: MutableState<Boolean>,
    actionProblem: MutableState<String?>,
    countPartial: Boolean,
    showFilters: MutableState<Boolean>,
    showDatePresets: MutableState<Boolean>,
    feedState: State<ResultFeedState>,
    sources: State<List<ScanSource>>,
    lastSelected: MutableState<List<LibraryItem>?>,
) {
    // Large text means a font scale of at least 1.6, which widens each grid cell from 120dp to
    // 140dp.
    val largeText = LocalDensity.current.fontScale >= 1.6f
    val compactHeight = maxHeight < 420.dp
    // Width minus 10dp, divided by the cell width, truncated, then kept within 3..6 (2..6 with
    // large text). For example, at 400dp it is 390/120 = 3.25 → 3, and with large text 390/140 =
    // 2.79 → 2. At 900dp it is 890/120 = 7.4, which is capped at 6.
    val columns = ((maxWidth.value - 10f) / (if (largeText) 140 else 120))
        .toInt()
        .coerceIn(if (largeText) 2 else 3, 6)
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp)) {
            // There are three titles: scope selection while there is no task, the scanning title
            // for Running or CheckingAccess, and the results title for every other state,
            // including a summary that is still null.
            val title = if (taskId == null) {
                "选择扫描范围"
            } else if (summaryState.value?.state in listOf(ScanTaskState.Running, ScanTaskState.CheckingAccess)) {
                "正在扫描"
            } else {
                "扫描结果"
            }
            RecoveryTopBar(title, onBack) {
                // Without a support callback the button stays visible but disabled. The label sits
                // on the button's semantics and the icon has no description, so the action is
                // described once.
                IconButton(
                    onClick = { onContactSupport?.invoke() },
                    modifier = Modifier.semantics { contentDescription = "联系客服" },
                    enabled = onContactSupport != null,
                ) {
                    Icon(Icons.Rounded.SupportAgent, contentDescription = null)
                }
            }
        }
        if (taskId == null) {
            // This is the setup form; weight(1f) gives it the space under the top bar, and it
            // scrolls when that space is short.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                FlowTitle("扫描照片和视频", "先选扫描类型，再选择一次文件夹。")
                // The selector writes only the chosen type's name into typeName. The selection it
                // displays comes from the type parameter, not from typeName.
                ScanTypeSelector(type, { typeName.value = it.name })
                HeroSurface {
                    Text("只会读取你选择的文件夹，不会修改原文件。")
                }
                ScanRulesNotice()
                // Both the label and the enabled flag follow awaitingPicker: while a pick is
                // pending, the button shows the waiting text and can't be tapped.
                PrimaryActionButton(
                    if (awaitingPicker.value) "等待系统选择" else "选择文件夹并扫描",
                    {
                        run(scope, actionProblem) {
                            // The flag is set before the system picker opens and disables the
                            // button, so a second picker can't be launched while one is showing.
                            // An empty pick (the user backed out) starts no task and leaves the
                            // screen on the scope selection.
                            pickFolderAndBegin(library, awaitingPicker, controller, mode, currentTaskId)
                        }
                    },
                    Modifier.fillMaxWidth(),
                    !awaitingPicker.value,
                )
                // The legacy path is offered only when the library reports legacyAvailable. It
                // begins a task through the same controller and currentTaskId, but it doesn't
                // touch awaitingPicker.
                if (library.legacyAvailable) {
                    OutlinedButton(
                        onClick = {
                            run(scope, actionProblem) {
                                legacySourceAndBegin(library, controller, mode, currentTaskId)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("使用旧版扫描")
                    }
                }
                TextButton(
                    onClick = {
                        run(scope, actionProblem) {
                            // This helper gets actionProblem and scope itself, besides the pair
                            // already given to run.
                            recentTaskToText(library, mode, currentTaskId, actionProblem, scope)
                        }
                    },
                ) {
                    Text("查看上次扫描结果")
                }
                // A problem from any of the three setup actions appears here as an error line.
                actionProblem.value?.let { InlineStatus(it, error = true) }
                Caption("应用专属目录尚未验证。取消选择可以返回，不会创建扫描成功记录。")
            }
        } else {
            // In the task branch, a summary that hasn't loaded counts as not scanning and gives no
            // action label.
            val summary = summaryState.value
            val scanning = summary?.state in listOf(ScanTaskState.Running, ScanTaskState.CheckingAccess)
            // The label for the summary's main button; any state not named here falls through to
            // the resume label.
            val actionLabel = when (summary?.state) {
                null -> null
                ScanTaskState.Running, ScanTaskState.CheckingAccess -> "暂停"
                ScanTaskState.PauseRequested -> "正在暂停"
                ScanTaskState.CancelRequested -> "正在停止"
                ScanTaskState.WaitingPermission -> "重新授权"
                ScanTaskState.Queued -> "开始扫描"
                ScanTaskState.Completed, ScanTaskState.Cancelled -> "重新扫描"
                else -> "继续扫描"
            }
            // `scanning` and `summary` are the values from this composition, so a tap acts on the
            // state that was on screen: a finished task starts a new scan, WaitingPermission goes
            // to reauthorization, a scanning task pauses and a stopped one resumes.
            val onScanAction: () -> Unit = {
                run(scope, actionProblem) {
                    imageResultsScanAction(summary, onNewScan, library, taskId, scanning, controller, currentTaskId, actionProblem, loadProblem)
                }
            }
            // A pause or stop that is already in progress can't be triggered again.
            val actionEnabled = summary?.state !in listOf(ScanTaskState.PauseRequested, ScanTaskState.CancelRequested)
            // A stopped scan with app search available gets StoppedScanSummary, with the failure
            // count, an unresolved-issues flag and a callback that opens the issues view.
            // Otherwise, while scanning or when there is no app search, ScanSummaryCard shows the
            // checked count instead.
            if (!scanning && onSearchApps != null) {
                StoppedScanSummary(
                    stateLabel(summary?.state?.name),
                    summary.candidatesFor(countPartial),
                    summary?.stats?.contentFailed ?: 0L,
                    (summary?.stats?.unresolvedIssues ?: 0L) > 0L,
                    type,
                    actionLabel,
                    onScanAction,
                    { showIssues.value = true },
                    actionEnabled,
                )
            } else {
                ScanSummaryCard(
                    if (scanning) "正在扫描" else stateLabel(summary?.state?.name),
                    summary?.stats?.contentChecked ?: 0L,
                    summary.candidatesFor(countPartial),
                    summary?.stats?.contentFailed ?: 0L,
                    scanning,
                    actionLabel,
                    onScanAction,
                    actionEnabled,
                )
            }
            NativeResultsToolbar(
                type,
                { showFilters.value = true },
                { showDatePresets.value = true },
                {
                    // selectionBusy is set before launching and cleared in finally. A second tap
                    // is ignored while the toggle runs, and the flag is released even if
                    // toggleAllSelection throws.
                    if (!selectionBusy.value) {
                        selectionBusy.value = true
                        run(scope, actionProblem) {
                            try {
                                toggleAllSelection(feed, library, taskId, filter, selectionBusy)
                            } finally {
                                selectionBusy.value = false
                            }
                        }
                    }
                },
                page != null && page.allMatchingSelected,
                (page?.total ?: 0L) > 0L,
                selectionBusy.value,
                if ((page?.selectedOutside ?: 0L) > 0L) {
                    { clear(selectionBusy, feed, library, taskId, scope, actionProblem) }
                } else {
                    // The toolbar gets no clear callback when nothing is selected outside the
                    // current filter.
                    null
                },
                filter.value.hasConstraints(),
            )
            // The interruption note appears only on the variant without app search, and only when
            // the summary has an interruption and the state is neither Running nor Completed. User
            // pauses and cancels are excluded, so it explains only stops the user didn't ask for.
            if (onSearchApps == null && summary?.interruption != null &&
                summary.state !in listOf(ScanTaskState.Running, ScanTaskState.Completed) &&
                summary.interruption !in listOf(ScanInterruption.UserPause, ScanInterruption.UserCancel)
            ) {
                Text(
                    problemLabel(summary.interruption),
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 19.sp,
                )
            }
            // Action errors are capped at two lines so they don't push the grid down.
            actionProblem.value?.let {
                Text(
                    it,
                    Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colorScheme.error,
                    maxLines = 2,
                )
            }
            val items = feedState.value.items
            val order = filter.value.order
            val sourceList = sources.value
            // Grouping is redone only when the feed items, the sort order or the source list
            // change, not on every recomposition.
            val groups = remember(items, order, sourceList) {
                when (filter.value.order) {
                    // Date orders bucket by the library's calendarDay, and items with no date
                    // share the unknown-date bucket. groupBy keeps the order in which keys first
                    // appear, so items dated 3, 3 and 1 (by day) give the groups [3: two items, 1:
                    // one item].
                    MediaOrder.DateNewest, MediaOrder.DateOldest -> items.groupBy {
                        it.dateEpochMillis?.let(library::calendarDay) ?: "日期未知"
                    }
                    // Source order looks up each item's source id in the source list and falls
                    // back to a generic label when it isn't found; any other order puts everything
                    // in one group.
                    MediaOrder.Source -> items.groupBy { item ->
                        sources.value.firstOrNull { it.id.value == item.source }?.label ?: "授权来源"
                    }
                    else -> mapOf("全部结果" to items)
                }.filterValues { it.isNotEmpty() }.map { (key, values) ->
                    ResultDateGroup(key, key, values)
                }
            }
            // Each key serves as both the group's id and its title. filterValues only drops the
            // single group of an empty feed, since groupBy never produces empty lists.
            NativeResultsGrid(
                groups,
                library,
                gridState,
                columns,
                { item: LibraryItem -> onItemSelected(items, previewIds, previewItems, previewIndex, item) },
                { item: LibraryItem, checked: Boolean ->
                    select(feed, library, lastSelected, scope, actionProblem, item, checked)
                },
                Modifier.weight(1f),
                feedState.value.more,
                feedState.value.loading,
                loadProblem.value,
                MoreAction(loadProblem, feed, scope, actionProblem),
                if (scanning) "扫描结果会陆续出现，可以边扫描边预览。" else "试试调整筛选，查看其他照片与视频。",
            ) {
                Column {
                    ScanRulesNotice(Modifier.padding(horizontal = 11.dp, vertical = 8.dp))
                    // The app search card follows the rules notice only when a summary exists, its
                    // state's isScanning() is false and a search callback was given.
                    if (onSearchApps != null && summary != null && !summary.state.isScanning()) {
                        ResultAppSearchCard(onSearchApps)
                    }
                }
            }
            // The footer export uses the page-level requestExport overload; the single-item
            // overload below isn't used here.
            ResultSelectionFooter(
                page?.selected ?: 0L,
                page?.selectedOutside ?: 0L,
                { requestExport(exportGate, page, library, taskId) },
                ClearAction(selectionBusy, feed, library, taskId, scope, actionProblem),
            )
        }
    }
}

/**
 * Shows one item fitted to the available space with the current zoom and pan. It reports the
 * loaded frame and its retained size back into state, and overlays a status line until the frame
 * is ready.
 */
@Composable
internal fun BoxWithConstraintsScope.PreviewBox(
    item: LibraryItem,
    displaySize: MutableState<PreviewDisplaySize?>,
    scale: MutableState<Float>,
    translationX: MutableState<Float>,
    translationY: MutableState<Float>,
    library: MediaLibrary,
    previewFrame: MutableState<PreviewFrame?>,
    access: PreviewAccess,
) {
    val size = readPreviewSize(displaySize)
    // The aspect ratio prefers the retained display size over the item's stored dimensions. It is
    // null when either side is missing or not positive, and then the box fills the space.
    val aspect = (size?.width ?: item.width?.toInt())?.let { width -> (size?.height ?: item.height?.toInt())?.takeIf { it > 0 && width > 0 }?.let { width.toFloat() / it } }
    // Fit the preview into the available space while keeping its aspect ratio.
    Box(
        Modifier
            .then(if (aspect == null) Modifier.fillMaxSize() else Modifier.size(minOf(maxWidth, maxHeight * aspect), minOf(maxWidth, maxHeight * aspect) / aspect))
            .graphicsLayer(
                scaleX = readZoom(scale),
                scaleY = readZoom(scale),
                translationX = readOffsetX(translationX),
                translationY = readOffsetY(translationY),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each delivered frame is stored, and its retained size replaces displaySize when
        // retainedDisplaySize returns one. This recomposes the box with the new aspect ratio.
        library.Preview(item, Modifier.fillMaxSize(), 1536, false) { frame ->
            setFrameState(previewFrame, frame)
            frame.retainedDisplaySize(readPreviewSize(displaySize))?.let { setDisplaySize(displaySize, it) }
        }
        // The watermark sits inside the transformed box, drawn after the preview, so it covers the
        // image and zooms and pans with it.
        if (access.watermarked) {
            PreviewWatermark(Modifier.fillMaxSize())
        }
    }
    val currentFrame = readPreviewFrame(previewFrame)
    // The status line shows while no frame has arrived (with the default loading text) or while
    // its status isn't exactly "Ready". It is outside the transformed box, so zoom doesn't affect
    // it.
    if (currentFrame?.status != "Ready") {
        Text(
            text = currentFrame?.message ?: "正在读取预览",
            modifier = Modifier.padding(20.dp),
            color = Color.White,
        )
    }
}

/**
 * Unlike the grid's direct select call, this variant passes select a completion callback and never
 * sets the checkbox flag itself.
 */
internal fun onSelectionChanged(
    item: LibraryItem,
    selectedState: MutableState<Boolean>,
    feed: ResultFeed,
    library: MediaLibrary,
    itemsState: MutableState<List<LibraryItem>?>,
    scope: CoroutineScope,
    messageState: MutableState<String?>,
    selected: Boolean,
) {
    // The checkbox state changes only inside the callback given to select.
    select(feed, library, itemsState, scope, messageState, item, selected) {
        setSelectionFlag(selectedState, selected)
    }
}

/**
 * Asks the gate to export a single item, counted as 1. The gallery save is wrapped in an object
 * and runs only if the gate invokes it.
 */
internal fun requestExport(
    gate: ExportGate,
    library: MediaLibrary,
    item: LibraryItem,
) {
    gate.request(1L, export = SaveItemToGallery(library, item))
}

/**
 * A class implementing a suspend function type, so it can be passed as the gate's export action
 * while holding the library and item. Invoking it saves by item id and returns the library's
 * string result.
 */
private class SaveItemToGallery(
    private val library: MediaLibrary,
    private val item: LibraryItem,
) : suspend () -> String {
    override suspend fun invoke(): String = library.saveItemToGallery(item.id)
}
