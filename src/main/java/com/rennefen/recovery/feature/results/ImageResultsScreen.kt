/*
 * Shows the photo or video results of one scan task, with filtering, sorting, selection, export
 * and a protected full-screen preview. The screen keeps the media type, task id, filter and
 * preview ids in saveable state. It builds a ResultFeed for the current task and filter, follows
 * the task summary from the library, and refreshes the feed every 1.5 s while a task is shown. It
 * passes values and write-back callbacks down to ResultsBody. Opening an item stores preview ids,
 * an effect loads those items, and the preview dialog then runs its own zoom, pan and paging state
 * and reports each change back. The helper functions launch suspending library calls on a given
 * scope and route any failure into an error state.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.background
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.core.recovery.ScanAction
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rennefen.recovery.core.product.MembershipService
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.product.UnconfiguredMembershipService
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.LibraryPage
import com.rennefen.recovery.core.recovery.MediaDatePreset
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
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanSourceKind
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import com.rennefen.recovery.core.recovery.mediaSizeLabel
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryDialog
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Flattens a MediaFilter into a 13-slot list with fixed positions: order, source, format, byte
 * range, unknown-size flag, date range, unknown-date flag, min width, preview, unrecognized flag,
 * date preset. The enums are stored by name. Restore reads the same positions, so any new field
 * must be appended at the end and read with getOrNull to keep older saved lists valid.
 */
private val mediaFilterSaver: Saver<MediaFilter, Any> = listSaver(
    save = {
        filter ->
        listOf(
            filter.order.name,
            filter.source,
            filter.format,
            filter.minBytes,
            filter.maxBytes,
            filter.includeUnknownSize,
            filter.fromDate,
            filter.toDate,
            filter.includeUnknownDate,
            filter.minWidth,
            filter.preview,
            filter.includeUnrecognized,
            filter.datePreset?.name,
        )
    },
    restore = {
        values ->
        val fallback = MediaFilter()
        runCatching {
            // Reading through Number and toLong accepts whichever numeric box the saved state
            // returns. A null or non-numeric value yields null rather than failing the restore.
            val fromDateValue = (values[6] as? Number)?.toLong()
            val toDateValue = (values[7] as? Number)?.toLong()
            // An unknown preset name only drops the preset, not the whole filter.
            val datePreset = (values.getOrNull(12) as? String)
                ?.let { runCatching { MediaDatePreset.valueOf(it) }.getOrNull() }
            // Order and the two include-unknown flags use hard casts, so a missing or wrong-typed
            // slot throws and the whole restore falls back to a default MediaFilter(). Slot 11 is
            // read with getOrNull and defaults to false, so a list saved without it still
            // restores.
            MediaFilter(
                order = MediaOrder.valueOf(values[0] as String),
                source = values[1] as? String,
                format = values[2] as? String,
                minBytes = (values[3] as? Number)?.toLong(),
                maxBytes = (values[4] as? Number)?.toLong(),
                includeUnknownSize = values[5] as Boolean,
                fromDate = fromDateValue,
                toDate = toDateValue,
                includeUnknownDate = values[8] as Boolean,
                minWidth = (values[9] as? Number)?.toLong(),
                preview = values[10] as? String,
                includeUnrecognized = values.getOrNull(11) as? Boolean ?: false,
                datePreset = datePreset,
            )
        }.getOrDefault(fallback)
    },
)

/**
 * Formats milliseconds as minutes:seconds with whole seconds truncated and no hour part. For
 * example, 125000 ms gives total 125 and the result "2:05", and 3725000 ms gives "62:05". Null
 * gives the unknown-duration text.
 */
private fun durationLabel(ms: Long?): String {
    if (ms == null) return "时长未知"
    val total = ms / 1000L
    return "${total / 60L}:${(total % 60L).toString().padStart(2, '0')}"
}

/**
 * Maps the item's video-evidence string to a label. Null and any unlisted value both fall through
 * to the container-still-to-be-verified label.
 */
private fun videoEvidenceLabel(value: String?): String = when (value) {
    "VideoTrack" -> "已发现视频轨"
    "NoVideo" -> "无视频轨"
    "EncryptedVideo" -> "加密视频轨"
    else -> "容器待验证"
}

/**
 * Used both for a task state name (summary.state.name) and for a preview frame status, so the same
 * table covers both vocabularies. "CheckingAccess" and "Running" share one label, and null and any
 * unknown value share the waiting label.
 */
internal fun stateLabel(value: String?): String = when (value) {
    null -> "等待检查"
    "NotAttempted" -> "尚未预览"
    "Queued" -> "等待开始"
    "CheckingAccess" -> "检查中"
    "Ready" -> "可预览"
    "Partial" -> "部分完成"
    "Completed" -> "已完成"
    "Running" -> "检查中"
    "Paused" -> "已暂停"
    "Interrupted" -> "已中断，可继续"
    "PauseRequested" -> "正在停止读取"
    "CancelRequested" -> "正在取消"
    "Cancelled" -> "已取消"
    "WaitingPermission" -> "需要重新授权"
    "Failed" -> "读取或解码失败"
    "Unsupported" -> "暂不支持"
    "BudgetLimited" -> "预算不足"
    else -> "等待检查"
}

/**
 * Maps the item's structure check result to a label. Any value not listed, including an empty
 * string, gets the pending-verification label.
 */
private fun structureLabel(value: String): String = when (value) {
    "SignatureOnly" -> "仅格式候选"
    "BasicStructure" -> "基础结构通过"
    "Damaged" -> "结构异常"
    "Unsupported" -> "结构暂未支持"
    "BudgetLimited" -> "检查预算不足"
    else -> "待验证"
}

/**
 * Null yields an empty string. ReadFailed and ProviderError share one message, and any other
 * value gets the generic text.
 */
internal fun problemLabel(reason: ScanInterruption?): String = when (reason) {
    null -> ""
    ScanInterruption.PermissionLost -> "部分目录的读取授权已失效或受限，可以重新允许访问。"
    ScanInterruption.SourceChanged -> "部分文件在扫描期间发生了变化，可重新扫描以更新结果。"
    ScanInterruption.ReadFailed, ScanInterruption.ProviderError -> "部分文件暂时无法读取，可能已移动、被清理，或受到系统访问限制。"
    // Both the content and the provider timeout share one message.
    ScanInterruption.ContentTimeout, ScanInterruption.ProviderTimeout -> "部分文件读取超时，已停止读取这些文件。"
    ScanInterruption.ScanBudget -> "部分目录尚未检查完，可以缩小范围或分批扫描。"
    ScanInterruption.ProviderLoading -> "系统目录服务暂时没有响应，可以稍后重试。"
    ScanInterruption.UserPause -> "你已暂停扫描。"
    ScanInterruption.UserCancel -> "你已结束本次扫描。"
    ScanInterruption.ForegroundTimeLimit -> "扫描达到系统后台时限，可以继续扫描。"
    ScanInterruption.AppBackground -> "进入后台后扫描已暂停，可以继续扫描。"
    ScanInterruption.StorageFailure -> "保存扫描记录时遇到问题，请检查可用存储空间。"
    ScanInterruption.ForegroundStartDenied -> "系统暂时不允许开始扫描，请在前台重试。"
    else -> "部分内容暂时无法读取，可以继续查看已有结果，或稍后重试。"
}

/**
 * Entry point of the results screen. access defaults to an unwatermarked preview with a 5000 ms
 * video limit. When scanSession is null a local controller is built. When feedStore is given and a
 * task is shown, the feed comes from the store instead of a fresh loader.
 */
@Composable
fun ImageResultsScreen(
    library: MediaLibrary,
    onBack: () -> Unit,
    mediaType: MediaType = MediaType.Photo,
    initialTaskId: String? = null,
    access: PreviewAccess = PreviewAccess(watermarked = false, maximumVideoMillis = 5_000),
    onMediaTypeChange: ((MediaType) -> Unit)? = null,
    onMembership: (() -> Unit)? = null,
    onPreviewRules: (() -> Unit)? = null,
    onRecovered: (() -> Unit)? = null,
    membership: MembershipService = UnconfiguredMembershipService,
    /** Export membership sheet; defaults to onMembership. */
    onExportMembership: (() -> Unit)? = onMembership,
    onSupport: (() -> Unit)? = null,
    /** App-scoped session; when absent the screen creates its own. */
    scanSession: ScanSessionController? = null,
    /** Optional owner of result feeds, used when a task is shown. */
    feedStore: ResultFeedStore? = null,
    onNewScan: (() -> Unit)? = null,
    onAppScan: (() -> Unit)? = null,
) {
    // The type is kept as its enum name so that it can be saved. It is keyed on the mediaType
    // argument, so a new argument resets it, while a tab switch made inside the screen only
    // rewrites this local value.
    var typeName by rememberSaveable(mediaType) { mutableStateOf(mediaType.name) }
    val effectiveType = MediaType.valueOf(typeName)
    val isVideo = effectiveType == MediaType.Video
    val mode = if (isVideo) ScanMode.Videos else ScanMode.Images
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Keyed on mediaType as well: changing the incoming type drops any task chosen on this screen
    // and goes back to initialTaskId.
    var taskIdValue by rememberSaveable(mediaType) { mutableStateOf(initialTaskId) }
    val taskId = taskIdValue?.let { ScanTaskId(it) }
    // This value is not saved. The observeTask effect below refills it, and the MutableState
    // object itself is handed to the details dialog so the dialog reads the latest value.
    val summaryState = remember { mutableStateOf<ScanTaskSummary?>(null) }
    var summary by summaryState
    // Keyed on the task id, so switching to another task closes an open details dialog.
    val showDetailsState = rememberSaveable(taskIdValue) { mutableStateOf(false) }
    var showDetails by showDetailsState
    // Saved through mediaFilterSaver and reset to a default MediaFilter when the incoming
    // mediaType changes.
    var filter by rememberSaveable(mediaType, stateSaver = mediaFilterSaver) {
        mutableStateOf(MediaFilter())
    }
    var error by remember { mutableStateOf<String?>(null) }
    var runtimeReady by remember { mutableStateOf(false) }
    // The fallback controller never polls or resumes a task by itself (monitor = false). It only shows
    // what this screen asks for.
    val controller = scanSession ?: remember(library) {
        ScanSessionController(
            scans = library.scans, activeTask = library::activeTask, scope = scope, monitor = false,
        )
    }
    // Rebuilt whenever the library, the task or the filter changes. The refresh loop and the
    // loading and error flags are keyed on the feed, so they start over with it. When there is a
    // store and a task, the store decides which feed to return for that task and filter.
    val feed = remember(library, taskIdValue, filter) {
        if (taskId != null && feedStore != null) {
            feedStore.get(taskId, filter)
        } else {
            // The page loader reads the current filter each time it runs.
            ResultFeed { start, limit -> library.page(taskId!!, filter, start, limit) }
        }
    }
    // page stays null until the feed has loaded at least one page. Several effects and the more()
    // helper branch on that.
    val feedState by feed.state.collectAsState()
    val page = feedState.page
    // Both flags are keyed on the feed, so a new task or filter starts without a stale load error
    // or busy marker.
    var loadError by remember(feed) { mutableStateOf<String?>(null) }
    var loading by remember(feed) { mutableStateOf(false) }
    val exportGate = rememberExportGate()
    var exportText by rememberSaveable { mutableStateOf<String?>(null) }
    var showFilters by remember { mutableStateOf(false) }
    var showSort by remember { mutableStateOf(false) }
    // The ids are saved but the loaded items are only remembered. After the activity is recreated,
    // the ids survive, the items are null, and the effect below loads them again.
    var previewIds by rememberSaveable { mutableStateOf<List<String>?>(null) }
    var previewIndex by rememberSaveable { mutableStateOf(0) }
    var previewItems by remember { mutableStateOf<List<LibraryItem>?>(null) }
    var sources by remember { mutableStateOf(emptyList<ScanSource>()) }
    // Runs when the preview ids change and loads the items only if none are held yet. An empty
    // result is stored as null, so the preview dialog never opens on an empty list. A failure sets
    // the screen error and leaves the preview unopened.
    LaunchedEffect(previewIds) {
        if (previewIds != null && previewItems == null) {
            try {
                previewItems = library.items(previewIds!!).takeIf(List<LibraryItem>::isNotEmpty)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                error = "无法重新读取预览，请重试"
            }
        }
    }
    // Show the task in the session, then follow its summary.
    LaunchedEffect(taskIdValue) {
        // The controller is told to show the task before anything else. The summary is then
        // cleared so the details dialog shows its loading text instead of the previous task's
        // record.
        if (taskId != null) controller.show(taskId)
        summary = null
        if (taskId != null) try {
            // The collect call suspends for as long as the task is shown. It ends only when
            // taskIdValue changes and the effect is cancelled, or when the flow fails and the
            // error text is set.
            library.scans.observeTask(taskId).collect { summary = it }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            error = "无法读取任务记录，请重试"
        }
    }
    // True while the screen is resumed.
    var resultPageVisible by remember { mutableStateOf(false) }
    // Keyed on the task id, so changing the task re-runs the resume handler.
    LifecycleResumeEffect(taskIdValue) {
        resultPageVisible = true
        onPauseOrDispose { resultPageVisible = false }
    }
    val state = summary?.state
    val generation = summary?.checkpoint?.generation
    // Re-fires when the task, its state, its checkpoint generation, the first page arriving or the
    // visibility changes. The summary is reported to the controller only while the screen is
    // resumed and a page exists, and only when the summary's id equals the current task, so a
    // summary still held from the previous task is never reported for the new one.
    LaunchedEffect(taskIdValue, state, generation, page != null, resultPageVisible) {
        if (resultPageVisible && page != null) summary?.takeIf { it.id == taskId }?.let(controller::resultsDisplayed)
    }
    // Refreshes the feed every 1.5 s while a task is shown.
    LaunchedEffect(feed, taskIdValue) {
        // The loop ends when there is no task or when the effect is cancelled by a new feed or
        // task. A failed refresh only sets the load error and the loop tries again after the
        // delay, and a later success does not clear that error here.
        while (isActive && taskId != null) {
            try {
                feed.refresh()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                loadError = "结果暂时无法载入"
            }
            delay(1_500L)
        }
    }
    LaunchedEffect(taskIdValue) {
        if (taskId != null) {
            // Sources of kind SyntheticFixture are left out. A failure gives an empty list, and a
            // null task leaves the previous list in place.
            sources = try {
                library.scans.sources().filter { source -> source.kind != ScanSourceKind.SyntheticFixture }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                emptyList()
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // ResultsBody gets plain values plus one callback for each piece of state it may change,
        // and every callback writes to this screen's state. onOpenPreview clears the loaded items
        // before setting the index and ids, so the load effect sees null items and fetches the new
        // selection.
        ResultsBody(
            library = library,
            controller = controller,
            feed = feed,
            feedState = feedState,
            exportGate = exportGate,
            scope = scope,
            gridState = gridState,
            taskId = taskId,
            summary = summary,
            page = page,
            mediaType = effectiveType,
            mode = mode,
            isVideo = isVideo,
            filter = filter,
            sources = sources,
            runtimeReady = runtimeReady,
            loading = loading,
            error = error,
            loadError = loadError,
            previewOpen = previewIds != null || previewItems != null,
            onBack = onBack,
            onNewScan = onNewScan,
            onAppScan = onAppScan,
            onSupport = onSupport,
            onMediaTypeChange = { typeName = it.name },
            onTaskIdChange = { taskIdValue = it },
            onRuntimeReadyChange = { runtimeReady = it },
            onLoadingChange = { loading = it },
            onErrorChange = { error = it },
            onLoadErrorChange = { loadError = it },
            onShowDetails = { showDetails = true },
            onShowFilters = { showFilters = true },
            onShowSort = { showSort = true },
            onOpenPreview = { ids, index -> previewItems = null; previewIndex = index; previewIds = ids },
        )
    }
    // The body and the actions get the state objects rather than values, so they read the current
    // summary and can close the dialog themselves.
    if (showDetails) RecoveryDialog(
        "扫描详情", onDismiss = { showDetails = false },
        content = { Column { SummaryDialogBody(summaryState, isVideo) } },
        actions = { Column { SummaryDialogActions(showDetailsState) } },
    )

    // Applying a filter changes the feed key, which builds a new feed and restarts its refresh
    // loop. The grid is then scrolled back to the first item.
    if (showFilters) {
        val currentFilter = filter
        val availableSources = sources
        FilterDialog(library, currentFilter, availableSources, {
            filter = it; showFilters = false; scope.launch { gridState.scrollToItem(0) }
        }, { showFilters = false }, effectiveType)
    }
    // Only the order changes: the rest of the filter is kept, and, as with filters, the new key
    // rebuilds the feed and the grid scrolls to the top.
    if (showSort) SortDialog(filter.order, {
        filter = filter.copy(order = it); showSort = false; scope.launch { gridState.scrollToItem(0) }
    }, { showSort = false })
    // previewItems is only ever set to a non-empty list (by the load effect) or to null, so
    // lastIndex is at least 0 here. The saved index is clamped into range: with 5 items, a saved
    // index of 7 shows item 4.
    previewItems?.let { list ->
        val item = list[previewIndex.coerceIn(0, list.lastIndex)]
        // This state and the six below are keyed on the item id, so paging to another item resets
        // the selection mark, messages, zoom, offsets and busy flag to their starting values.
        var selected by remember(item.id) { mutableStateOf(item.selected) }
        var actionMessage by remember(item.id) { mutableStateOf<String?>(null) }
        var actionError by remember(item.id) { mutableStateOf<String?>(null) }
        var scale by remember(item.id) { mutableStateOf(1f) }
        var offsetX by remember(item.id) { mutableStateOf(0f) }
        var offsetY by remember(item.id) { mutableStateOf(0f) }
        var working by remember(item.id) { mutableStateOf(false) }
        // After every composition, the selection mark shown for this item is reported to the
        // library.
        SideEffect { library.selectionDisplayed(item.id, selected) }
        // Dismissing the dialog clears both the ids and the items, so the load effect does not
        // reopen the preview.
        ProtectedMediaDialog({ previewIds = null; previewItems = null }) {
            ProtectedPreviewHost(
                library = library,
                item = item,
                items = list,
                index = previewIndex,
                access = access,
                scope = scope,
                feed = feed,
                exportGate = exportGate,
                scale = scale,
                offsetX = offsetX,
                offsetY = offsetY,
                onTransform = { newScale, x, y -> scale = newScale; offsetX = x; offsetY = y },
                onIndexChange = { previewIndex = it },
                selected = selected,
                onSelectedChange = { selected = it },
                working = working,
                onWorkingChange = { working = it },
                message = actionMessage,
                onMessageChange = { actionMessage = it },
                actionError = actionError,
                onActionErrorChange = { actionError = it },
                onError = { error = it },
                onClose = { previewIds = null; previewItems = null },
                onPreviewRules = onPreviewRules,
                onMembership = onMembership,
            )
        }
    }
    // The feedback is shown while exportText holds a result. The gate host writes that text once
    // an export finishes.
    exportText?.let { value -> ExportFeedback(library, value, { exportText = null }, onRecovered, membership, onExportMembership) }
    ExportGateHost(exportGate, membership, onExportMembership) { exportText = it }
}

private fun readSourceLabel(state: MutableState<String>): String = state.value

/**
 * A null summary or null stats give 0. The video flag picks the video count, otherwise the image
 * count.
 */
internal fun ScanTaskSummary?.candidatesFor(video: Boolean): Long = if (video) this?.stats?.videoCandidates ?: 0L else this?.stats?.imageCandidates ?: 0L

private fun readTaskId(state: MutableState<String?>): String? = state.value

private fun readSummary(state: MutableState<ScanTaskSummary?>): ScanTaskSummary? = state.value

private fun readShowFilters(state: MutableState<Boolean>): Boolean = state.value

private fun setShowFilters(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFilter(state: MutableState<MediaFilter>): MediaFilter = state.value

private fun readError(state: MutableState<String?>): String? = state.value

private fun readConfirmDelete(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmDelete(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLoadError(state: MutableState<String?>): String? = state.value

private fun readSelectionBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setSelectionBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNotice(state: MutableState<String>): String = state.value

private fun readExporting(state: MutableState<Boolean>): Boolean = state.value

private fun setExporting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDeleting(state: MutableState<Boolean>): Boolean = state.value

private fun setDeleting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingIds(state: MutableState<List<String>>): List<String> = state.value

private fun readPreview(state: MutableState<List<LibraryItem>?>): List<LibraryItem>? = state.value

private fun readPreviewIndex(state: MutableState<Int>): Int = state.value

private fun setPreviewIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readSources(state: MutableState<List<ScanSource>>): List<ScanSource> = state.value

// Launches the block, clearing the previous error first and reporting a failure afterwards.
internal fun run(scope: CoroutineScope, errorState: MutableState<String?>, block: suspend () -> Unit) {
    // The job runs on the caller's scope, so it ends with that scope. Cancellation is rethrown so
    // that it is never shown as an error.
    scope.launch {
        // The old error is cleared when the job starts, not when it succeeds, so a retry hides the
        // earlier message at once.
        errorState.value = null
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = e.message
            // Only messages that already contain CJK text are shown as they are.
            val text = if (message != null && message.any { it in '\u4e00'..'\u9fff' }) {
                message
            } else {
                "操作未完成，请重试或重新选择原目录"
            }
            errorState.value = text
        }
    }
}

internal suspend fun begin(
    controller: ScanSessionController,
    mode: ScanMode,
    taskIdState: MutableState<String?>,
    source: ScanSourceId,
) {
    // startNew returns the new task id. Writing its value switches the screen to that task, which
    // re-runs every effect keyed on the task id.
    taskIdState.value = controller.startNew(source, mode).value
}

private fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Loads the next page, or the first one when nothing is loaded yet. Any earlier load error is
 * cleared before the job starts.
 */
internal fun more(
    loadErrorState: MutableState<String?>,
    feed: ResultFeed,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
) {
    if (readLoadError(loadErrorState) != null) {
        loadErrorState.value = null
    }
    run(scope, errorState) {
        try {
            // Without a loaded page the feed starts over instead of paging on.
            if (feed.state.value.page == null) {
                feed.refresh()
            } else {
                feed.loadMore()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Load failures are caught here and go to the load-error state, so run's generic error
            // text is reserved for failures outside the feed call.
            loadErrorState.value = "结果暂时无法载入"
        }
    }
}

internal fun select(
    feed: ResultFeed,
    library: MediaLibrary,
    previewState: MutableState<List<LibraryItem>?>,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    item: LibraryItem,
    yes: Boolean,
    after: () -> Unit = {},
) {
    run(scope, errorState) {
        // The feed applies the mark and calls back to persist it in the library. The open preview
        // list is then patched so its copy of the item shows the new flag. after() runs only if
        // both steps succeeded.
        feed.select(item.id, yes) { selectLibraryItem(library, item, yes) }
        previewState.value = readPreview(previewState)?.map { if (it.id == item.id) it.copy(selected = yes) else it }
        after()
    }
}

internal fun clear(
    selectionBusyState: MutableState<Boolean>,
    feed: ResultFeed,
    library: MediaLibrary,
    task: ScanTaskId,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
) {
    // The busy flag stops a second clear from starting while one is still running. It is set
    // before launching, so two taps in the same frame cannot both get through.
    if (!readSelectionBusy(selectionBusyState)) {
        setSelectionBusy(selectionBusyState, true)
        run(scope, errorState) {
            try {
                feed.clear { library.clearSelection(task) }
            } finally {
                // Reset in finally, so a failed or cancelled clear does not leave selection
                // locked.
                setSelectionBusy(selectionBusyState, false)
            }
        }
    }
}

// Members used here but declared elsewhere in this file:
// internal fun stateLabel(value: String?): String
// internal fun problemLabel(reason: ScanInterruption?): String
// internal fun ScanTaskSummary?.candidatesFor(video: Boolean): Long
// private fun readSummary(state: MutableState<ScanTaskSummary?>): ScanTaskSummary?
// private fun readFilter(state: MutableState<MediaFilter>): MediaFilter
// private fun setShowFilters(state: MutableState<Boolean>, value: Boolean)
// private fun setPreviewIndex(state: MutableState<Int>, value: Int)
// private fun setFilterState(state: MutableState<MediaFilter>, value: MediaFilter)
// private fun setStringListState(state: MutableState<List<String>>, value: List<String>)
// private fun setItemListState(state: MutableState<List<LibraryItem>>, value: List<LibraryItem>)
// private fun BoxWithConstraintsScope.imageResultsBody(...), the body of ResultsPreviewSurface

// Opens the preview at the chosen item and snapshots the list it was picked from.
internal fun onItemSelected(
    images: List<LibraryItem>,
    selectedIds: MutableState<List<String>>,
    items: MutableState<List<LibraryItem>>,
    selectedIndex: MutableState<Int>,
    item: LibraryItem,
) {
    // The ids, then a separate copy of the list, are written before the index. The index write is
    // the one that opens the preview, so the snapshot has to be in place first.
    setStringListState(selectedIds, listOf(item.id))
    setItemListState(items, images.toList())
    setPreviewIndex(selectedIndex, images.indexOfFirst { it.id == item.id })
}

internal fun requestExport(gate: ExportGate, page: LibraryPage?, library: MediaLibrary, id: ScanTaskId) {
    // With no page loaded, both counts are 0. The export itself is a SaveSelected object that
    // saves the task's selection when the gate lets it run.
    gate.request(page?.selected ?: 0L, page?.selectedOutside ?: 0L, export = SaveSelected(library, id))
}

@Composable
internal fun ColumnScope.SummaryDialogActions(dialogVisible: MutableState<Boolean>) {
    // The lambda is remembered per state object, so the dismiss action keeps the same instance
    // across recompositions.
    val onDismiss = remember(dialogVisible) { { setShowFilters(dialogVisible, false) } }
    DialogSecondaryAction("继续浏览", onDismiss)
}

@Composable
internal fun ColumnScope.SummaryDialogBody(summaryState: MutableState<ScanTaskSummary?>, isVideo: Boolean) {
    // Shows the summary's state, the candidate count for the current media type and the checked
    // count. When contentFailed is 3, for example, the failure line and the "still browsable" line
    // appear, and the unresolved-issues line is skipped. With no summary yet, only the loading
    // text is shown.
    readSummary(summaryState)?.let { summary ->
        Text(
            stateLabel(summary.state.name),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "已发现 ${summary.candidatesFor(isVideo)} 项${if (isVideo) "视频" else "照片"} · 已检查 " +
                "${summary.stats.contentChecked} 项",
        )
        if (summary.stats.contentFailed > 0L) {
            Text("${summary.stats.contentFailed} 项暂时无法读取")
        } else if (summary.stats.unresolvedIssues > 0L) {
            Text("部分目录或文件尚未完成检查")
        }
        if (summary.interruption != null) {
            Text(problemLabel(summary.interruption))
        }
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
    // Same three steps as the inline filter dialog: store the filter, close, and scroll to the
    // top.
    setFilterState(filter, selected)
    setShowFilters(filterExpanded, false)
    scope.launch { gridState.scrollToItem(0) }
}

private fun onOrderSelected(
    scope: CoroutineScope,
    filter: MutableState<MediaFilter>,
    orderExpanded: MutableState<Boolean>,
    gridState: LazyGridState,
    selected: MediaOrder,
) {
    // Replaces the filter with a copy made from the chosen order, closes the menu through its
    // visibility state and scrolls the grid to the top.
    setFilterState(filter, readFilter(filter).copy(selected))
    setShowFilters(orderExpanded, false)
    scope.launch { gridState.scrollToItem(0) }
}

private fun readSelectionFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setSelectionFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPreviewFrame(state: MutableState<PreviewFrame?>): PreviewFrame? = state.value

internal fun readPreviewSize(state: MutableState<PreviewDisplaySize?>): PreviewDisplaySize? = state.value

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
    // Reports the selection mark currently shown for the item to the library.
    library.selectionDisplayed(item.id, readSelectionFlag(selectedVisible))
}

@Composable
internal fun ResultsPreviewSurface(
    item: LibraryItem,
    scope: CoroutineScope,
    library: MediaLibrary,
    access: PreviewAccess,
    selectedZoom: MutableState<Float>,
    offsetX: MutableState<Float>,
    offsetY: MutableState<Float>,
    selectedIndex: MutableState<Int>,
    images: List<LibraryItem>,
    showInfo: MutableState<Boolean>,
    selectedIds: MutableState<List<String>?>,
    items: MutableState<List<LibraryItem>?>,
    onPreviewRules: (() -> Unit)?,
    actionError: MutableState<String?>,
    loadedSize: MutableState<PreviewDisplaySize?>,
    loadedFrame: MutableState<PreviewFrame?>,
    onMembership: (() -> Unit)?,
    feed: ResultFeed,
    selectedVisible: MutableState<Boolean>,
    gate: ExportGate,
) {
    // A full-size dark surface with white content colour, so the preview panel draws over the
    // results grid.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFF171717),
        contentColor = Color.White,
    ) {
        // BoxWithConstraints exposes the available size to imageResultsBody through its receiver
        // scope.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            imageResultsBody(
                item, scope, library, access, selectedZoom, offsetX, offsetY, selectedIndex, images,
                showInfo, selectedIds, items, onPreviewRules, actionError, loadedSize, loadedFrame, onMembership,
                feed, selectedVisible, gate,
            )
        }
    }
}

// Body of the preview panel that sits inside the size-constrained box, with its header,
// zoom controls, watermark notice, paging row, media details and export actions.
@Composable
private fun BoxWithConstraintsScope.imageResultsBody(item: LibraryItem, scope: CoroutineScope, library: MediaLibrary, access: PreviewAccess, zoom: MutableState<Float>, panX: MutableState<Float>, panY: MutableState<Float>, idx: MutableState<Int>, siblings: List<LibraryItem>, showInfo: MutableState<Boolean>, previewUri: MutableState<List<String>?>, previewCaption: MutableState<List<LibraryItem>?>, onUpgrade: (() -> Unit)?, exportError: MutableState<String?>, fitMode: MutableState<PreviewDisplaySize?>, mixedMode: MutableState<PreviewFrame?>, onUpgradeClick: (() -> Unit)?, feed: ResultFeed, selected: MutableState<Boolean>, exportGate: ExportGate) {
    // Short screens or large font scales get a scrollable layout with a fixed-height preview.
    val isCompactPreview: Boolean = maxHeight < 500.dp || LocalDensity.current.fontScale >= 1.6f
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().then(if (isCompactPreview) Modifier.verticalScroll(rememberScrollState()) else Modifier)) {
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Closing clears both the preview ids and the preview items.
            IconButton(onClick = {
                previewUri.value = null
                previewCaption.value = null
            }, modifier = Modifier.semantics { contentDescription = "关闭预览" }) { closeIcon() }
            Text(text = if (item.kind == MediaType.Video) "视频预览" else "照片预览", modifier = Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            // One button toggles zoom. At 1× it goes to 2×. At any other zoom, 3.5× from a pinch
            // for example, it returns to 1× and re-centres by zeroing both pan values.
            IconButton(onClick = {
                if (zoom.value == 1f) zoom.value = 2f else {
                    zoom.value = 1f
                    panX.value = 0f
                    panY.value = 0f
                }
            }, modifier = Modifier.semantics { contentDescription = "放大或复位" }) { zoomIcon() }
        }
        Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF252525)).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The notice follows access.watermarked: watermarked access gets the limited-preview
            // text, otherwise the full-member text.
            Text(text = if (access.watermarked) "普通预览 · 照片含水印，视频前 5 秒" else "会员完整预览", modifier = Modifier.weight(1f), color = Color(0xFFCCCCCC), fontSize = 11.sp, lineHeight = 19.sp)
            // Disabled when no handler is supplied.
            TextButton(onClick = { onUpgrade?.invoke() }, enabled = onUpgrade != null) { WatermarkUpgradeLabel() }
        }
        val exportErrorValue = exportError.value
        if (exportErrorValue != null) Text(text = exportErrorValue, modifier = Modifier.padding(horizontal = 16.dp), color = Color(0xFFFF9A9C))
        if (item.kind == MediaType.Video) {
            // The play lambda is recreated only when scope, library, item or access changes.
            val onVideoExport = remember(scope, library, item, access) { { run(scope, exportError) { playPreviewVideo(library, item, access) } } }
            // Playback goes through run, so a failure such as a library without policy-aware
            // playback shows its message in the export error line.
            TextButton(onClick = onVideoExport) { VideoExportLabel() }
        }
        // A new handler is made when the states or the sibling list change. pointerInput is also
        // keyed on item.id, so the gesture loop restarts whenever another item is shown.
        val pagingGesture = remember(zoom, panX, panY, idx, siblings) { PreviewGestureHandler(siblings, zoom, panX, panY, idx) }
        // The compact layout uses a fixed 240 dp box inside the scroll column, and the normal one
        // takes all remaining height. Clipping keeps a zoomed image inside the box.
        Box(modifier = (if (isCompactPreview) Modifier.height(240.dp) else Modifier.weight(1f)).fillMaxWidth().clipToBounds().pointerInput(item.id, pagingGesture), contentAlignment = Alignment.Center) {
            ProtectedPreview {
                BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    PreviewBox(item, fitMode, zoom, panX, panY, library, mixedMode, access)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The enabled checks keep the index within 0..lastIndex. Writes go to the index state,
            // which forwards them to the screen.
            TextButton(onClick = { idx.value = readPreviewIndex(idx) - 1 }, enabled = readPreviewIndex(idx) > 0) { PreviousPageLabel() }
            // Shows a one-based position: index 2 in a window of 60 items reads "3 / 60".
            Text(text = "${readPreviewIndex(idx) + 1} / ${siblings.size}", modifier = Modifier.weight(1f), color = Color(0xFFCCCCCC), fontSize = 12.sp, textAlign = TextAlign.Center)
            TextButton(onClick = { idx.value = readPreviewIndex(idx) + 1 }, enabled = readPreviewIndex(idx) < siblings.lastIndex) { NextPageLabel() }
        }
        Column(modifier = Modifier.fillMaxWidth().background(Color(0xFF202020)).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = item.name, modifier = Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, maxLines = 2)
                IconButton(onClick = { showInfo.value = true }, modifier = Modifier.semantics { contentDescription = "媒体信息" }) { infoIcon() }
            }
            Text(text = "${item.format} · ${item.width ?: "?"} × ${item.height ?: "?"} · ${mediaSizeLabel(item.size)}", color = Color(0xFFB0B0B0), fontSize = 11.sp)
            if (access.watermarked && onUpgradeClick != null) TextButton(onClick = onUpgradeClick) { WatermarkPreviewLabel() }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The whole row is the toggle target with a 48 dp minimum height. The checkbox has
                // no handler of its own, so taps on it are handled by the row and passed to
                // onSelectionChanged with the new value.
                Row(modifier = Modifier.weight(1f).toggleable(value = selected.value, enabled = true, role = Role.Checkbox, onValueChange = { checked -> onSelectionChanged(item, selected, feed, library, previewCaption, scope, exportError, checked) }).heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = selected.value, onCheckedChange = null)
                    Text(text = if (selected.value) "已选择" else "选择", fontSize = 13.sp)
                }
                // The click lambda is remembered per gate, library and item, so it is rebuilt when
                // another item is shown.
                val onExportClick = remember(exportGate, library, item) { { requestExport(exportGate, library, item) } }
                PrimaryActionButton(text = "导出此项", onClick = onExportClick, modifier = Modifier.weight(1.5f))
            }
        }
        // The info dialog is driven by showInfo. That same state is passed to ResultDetails, so
        // its actions can close the dialog when they finish.
        if (readSelectionFlag(showInfo)) {
            // The dismiss action and the action button both just hide the dialog.
            val dismissInfo = remember(showInfo) { { setSelectionFlag(showInfo, false) } }
            RecoveryDialog(title = "媒体信息", onDismiss = dismissInfo, actions = {
                val onReturn = remember(showInfo) { { setSelectionFlag(showInfo, false) } }
                PrimaryActionButton(text = "返回预览", onClick = onReturn, modifier = Modifier.fillMaxWidth())
            }) {
                // Receives the preview ids and items states, so the inspection actions can close
                // the whole preview once they complete.
                ResultDetails(item, library, exportGate, scope, showInfo, previewUri, mixedMode, previewCaption, exportError)
            }
        }
    }
}

private fun readFeedState(state: State<ResultFeedState>): ResultFeedState = state.value

private fun setFilterState(state: MutableState<MediaFilter>, value: MediaFilter) { state.value = value }

private fun setTextState(state: MutableState<String>, value: String) { state.value = value }

private fun setSummaryState(state: MutableState<ScanTaskSummary>, value: ScanTaskSummary) { state.value = value }

private fun setStringListState(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setItemListState(state: MutableState<List<LibraryItem>>, value: List<LibraryItem>) { state.value = value }

private fun setSourceListState(state: MutableState<List<ScanSource>>, value: List<ScanSource>) { state.value = value }

internal fun setFrameState(state: MutableState<PreviewFrame?>, value: PreviewFrame?) { state.value = value }

internal fun setDisplaySize(state: MutableState<PreviewDisplaySize?>, value: PreviewDisplaySize) { state.value = value }

// Detail block for the selected item: labels, evidence, date source and export/inspection actions.
@Composable
private fun ColumnScope.ResultDetails(
    item: LibraryItem,
    library: MediaLibrary,
    gate: ExportGate,
    scope: CoroutineScope,
    selected: MutableState<Boolean>,
    screenHint: MutableState<List<String>?>,
    preview: MutableState<PreviewFrame?>,
    previewKey: MutableState<List<LibraryItem>?>,
    progress: MutableState<String?>,
) {
    Text(item.name)
    val frame = readPreviewFrame(preview)
    // The status comes from the last preview frame. With no frame yet, stateLabel(null) gives the
    // waiting label.
    Text("${item.format} · ${structureLabel(item.structure)} · ${stateLabel(frame?.status)}")
    frame?.message?.let { Text(it) }
    Text(
        if (item.kind == MediaType.Video) {
            "${durationLabel(item.durationMillis)} · ${videoEvidenceLabel(item.videoEvidence)} · " +
                "${item.codec ?: "编码未知"} · ${if (item.seekable) "可定位来源" else "不可定位来源"}；" +
                "实际播放由设备确认"
        } else {
            "设备支持的动画可播放；预览不代表原片完整。"
        },
    )
    // Each known date source gets its own text, and any other value shows as unknown. The day
    // comes from library.calendarDay on the epoch millis, or shows as unknown when there is none.
    Text(
        "日期来源：${
            when (item.dateSource) {
                "ContainerUTC" -> "容器声明的UTC时间"
                "CaptureOffset" -> "拍摄时间（已知偏移）"
                "Modified" -> "文件修改时间"
                "CaptureZoneUnknown" -> "拍摄时区未知，使用修改时间"
                "CaptureUnusable" -> "拍摄时间或偏移无效，使用修改时间"
                else -> "未知"
            }
        } · ${item.dateEpochMillis?.let(library::calendarDay) ?: "日期未知"} · ${library.timeZoneLabel}",
    )
    Text(
        "文件分辨率 ${item.width ?: "?"}×${item.height ?: "?"}；" +
            "预览最长边最多1536，缩放不代表原像素查看。",
    )
    // Asks the gate to export one item to the chosen location. The gate decides whether
    // saveOriginalCopy actually runs.
    TextButton(onClick = { gate.request(1L, destination = "所选位置") { saveOriginalCopy(library, item) } }) {
        Text("导出")
    }
    // Deep inspection is only offered for top-level photos in an unknown or generic container.
    if (
        item.kind == MediaType.Photo &&
            !item.embedded &&
            item.format in listOf("Unknown", "OtherContainer")
    ) {
        // Warns that deep inspection reads the file again and may find nothing extractable.
        Text("深入检查会额外读取现存文件，不保证存在可提取图片。")
        // Progress and failures go to the passed error state through run. A failure leaves the
        // dialog and the preview open.
        TextButton(onClick = {
            run(scope, progress) {
                // The details, preview ids and preview items are cleared only after the call
                // returns, so this block stays up until the inspection ends.
                clearPreviewAfterDeepLoad(library, item, selected, screenHint, previewKey)
            }
        }) {
            Text("深入检查")
        }
        TextButton(onClick = {
            run(scope, progress) {
                // Same order as deep inspection: load, then clear the details and the preview.
                clearPreviewAfterThumbLoad(library, item, selected, screenHint, previewKey)
            }
        }) {
            Text("提取内嵌图片")
        }
    }
}

/**
 * An object form of more() for use where a () -> Unit is expected. It holds the four states and
 * calls more() with them on each invoke.
 */
internal class MoreAction(
    private val loadError: MutableState<String?>,
    private val feed: ResultFeed,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        more(loadError, feed, scope, error)
    }
}

/**
 * The object form of clear(). With a null task, invoke does nothing.
 */
internal class ClearAction(
    private val selectionBusy: MutableState<Boolean>,
    private val feed: ResultFeed,
    private val library: MediaLibrary,
    private val task: ScanTaskId?,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // clear sets the busy flag and resets it once feed.clear returns, failed or not.
        task?.let { clear(selectionBusy, feed, library, it, scope, error) }
    }
}

internal suspend fun pickFolderAndBegin(
    // 选完文件夹后直接开始扫描；没选则什么也不做。
    library: MediaLibrary,
    picking: androidx.compose.runtime.MutableState<Boolean>,
    session: ScanSessionController,
    mode: ScanMode,
    taskText: androidx.compose.runtime.MutableState<String?>,
) {
    // picking stays true through the folder chooser and through starting the task, and finally
    // resets it on success, on a cancelled choice or on failure.
    picking.value = true
    try {
        // A null result means no folder was chosen, and the early return still passes through
        // finally.
        val id = library.chooseFolder() ?: return
        begin(session, mode, taskText, id)
    } finally {
        picking.value = false
    }
}

internal suspend fun legacySourceAndBegin(
    // 取旧版扫描来源后直接开始扫描。
    library: MediaLibrary,
    session: ScanSessionController,
    mode: ScanMode,
    taskText: androidx.compose.runtime.MutableState<String?>,
) {
    // No picker is involved: the library supplies the source id and the scan starts on it at once.
    val id = library.legacySource()
    begin(session, mode, taskText, id)
}

internal suspend fun recentTaskToText(
    // 取该模式最近一次扫描任务；没有则显示错误提示。
    library: MediaLibrary,
    mode: ScanMode,
    taskText: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
    scope: CoroutineScope,
) {
    // If a recent task exists, its id is written to the task state, which switches the screen to
    // it. If none exists, run launches a job that clears the error and then sets the no-results
    // message.
    val summary = library.recentTask(mode)
    if (summary != null) taskText.value = summary.id.value
    else run(scope, error) { error.value = "还没有这类媒体扫描结果" }
}

internal suspend fun toggleAllSelection(feed: ResultFeed, library: MediaLibrary, task: ScanTaskId, filter: State<MediaFilter>, selectionBusy: androidx.compose.runtime.MutableState<Boolean>) {
    // The feed calls the first lambda to select all items matching the current filter and the
    // allowed count it supplies, or the second to clear the selection. This function only resets
    // the busy flag. Setting it beforehand is up to the caller.
    try {
        feed.toggleAll(
            { allowed -> library.selectAll(task, filter.value, allowed) },
            { library.clearSelection(task) },
        )
    } finally {
        selectionBusy.value = false
    }
}

private suspend fun playPreviewVideo(
    library: MediaLibrary,
    item: LibraryItem,
    access: PreviewAccess,
) {
    // A library that does not implement PolicyAwareVideoPreview makes error() throw
    // IllegalStateException. Its message contains CJK text, so run shows it as it is.
    val preview = library as? PolicyAwareVideoPreview
        ?: error("当前播放器尚未接入预览规则")
    preview.playVideo(item.id, access)
}

/**
 * Handles pinch zoom, pan and horizontal paging for one preview. The snapshot is used only to
 * bound paging, and every result is written to the shared zoom, pan and index states.
 */
private class PreviewGestureHandler(
    private val snapshot: List<LibraryItem>,
    private val zoom: MutableState<Float>,
    private val panX: MutableState<Float>,
    private val panY: MutableState<Float>,
    private val previewIndex: MutableState<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each pass handles one gesture, from the first finger down until all fingers are up.
        awaitEachGesture {
            // requireUnconsumed = false lets the gesture start even if something else already
            // consumed the first down.
            awaitFirstDown(requireUnconsumed = false)
            // Drag is only accumulated for a one-finger gesture at 1× that has not pinched. It is
            // used for the swipe decision after release.
            var horizontalDragTotal = Offset.Zero
            var pinched = false
            do {
                val event = awaitPointerEvent()
                val pan = event.calculatePan()
                val zoomChange = event.calculateZoom()
                // Only pointers still down count, so lifting one of two fingers drops back to
                // single-pointer handling within the same gesture.
                val pointerCount = event.changes.count { it.pressed }
                when {
                    pointerCount > 1 -> {
                        // The zoom is clamped to 1..6: a factor of 2 at 4× gives 8, which is
                        // stored as 6.
                        zoom.value = (zoom.value * zoomChange).coerceIn(1f, 6f)
                        panX.value += pan.x
                        panY.value += pan.y
                        pinched = true
                    }
                    // With one finger while zoomed, the finger pans the image and nothing is
                    // counted towards a swipe.
                    zoom.value > 1f -> {
                        panX.value += pan.x
                        panY.value += pan.y
                    }
                    // Once a gesture has pinched, later one-finger movement neither pans at 1× nor
                    // counts towards a swipe.
                    !pinched -> horizontalDragTotal += pan
                }
                // Events are consumed when zoomed, after a pinch, or once the horizontal drag
                // passes touch slop. Shorter or vertical drags at 1× stay unconsumed, so the
                // scrolling column of the compact layout still receives them.
                if (zoom.value > 1f || pinched || abs(horizontalDragTotal.x) > viewConfiguration.touchSlop) {
                    event.changes.forEach { it.consume() }
                }
                // Keep the zoomed image from being panned past its edges.
                panX.value = panX.value.coerceIn(
                    -size.width * (zoom.value - 1f) / 2f,
                    size.width * (zoom.value - 1f) / 2f,
                )
                panY.value = panY.value.coerceIn(
                    -size.height * (zoom.value - 1f) / 2f,
                    size.height * (zoom.value - 1f) / 2f,
                )
            } while (event.changes.any { it.pressed })

            // A long, mostly horizontal swipe at normal zoom moves to the neighbouring item.
            val swipeThreshold = 100.dp.toPx()
            // With density 2.5 the threshold is 250 px. A drag of x = -300 and y = 100 passes,
            // because 300 > 250 and 300 > 150. A drag of y = 250 would fail the 1.5× direction
            // test.
            if (!pinched && zoom.value == 1f && abs(horizontalDragTotal.x) > swipeThreshold && abs(horizontalDragTotal.x) > abs(horizontalDragTotal.y) * 1.5f) {
                // A leftward drag (negative x) moves to the next item and a rightward one to the
                // previous, and nothing happens at either end of the snapshot.
                if (horizontalDragTotal.x < 0f && previewIndex.value < snapshot.lastIndex) {
                    previewIndex.value++
                } else if (horizontalDragTotal.x > 0f && previewIndex.value > 0) {
                    previewIndex.value--
                }
            }
            // At 1× the image is re-centred after every gesture.
            if (zoom.value == 1f) {
                panX.value = 0f
                panY.value = 0f
            }
        }
    }
}

/**
 * A suspend () -> String that saves the task's selected items and returns the library's result
 * text. The export gate runs it when the export is allowed.
 */
private class SaveSelected(
    private val library: MediaLibrary,
    private val task: ScanTaskId,
) : suspend () -> String {
    override suspend fun invoke(): String = library.saveSelected(task)
}

/**
 * Returns whatever text, possibly null, the library gives for saving this item's original.
 */
private suspend fun saveOriginalCopy(library: MediaLibrary, item: LibraryItem): String? {
    return library.saveOriginal(item.id)
}

private suspend fun clearPreviewAfterDeepLoad(
    library: MediaLibrary,
    item: LibraryItem,
    previewDetails: MutableState<Boolean>,
    previewIds: MutableState<List<String>?>,
    preview: MutableState<List<LibraryItem>?>,
) {
    // Uses the library's default source for the deep load
    library.deep(item.id)
    // These three writes happen only after deep returns. If it throws, the dialog and the preview
    // stay open and run shows the error. When called from ResultDetails, they close the info
    // dialog and then the preview.
    previewDetails.value = false
    previewIds.value = null
    preview.value = null
}

private suspend fun clearPreviewAfterThumbLoad(
    library: MediaLibrary,
    item: LibraryItem,
    previewDetails: MutableState<Boolean>,
    previewIds: MutableState<List<String>?>,
    preview: MutableState<List<LibraryItem>?>,
) {
    // Same flow as the deep load, but passes the string shown as the second argument to
    // library.deep.
    library.deep(item.id, "MiniThumbV4")
    previewDetails.value = false
    previewIds.value = null
    preview.value = null
}

/**
 * Reads the value of the current composition; a write goes to [onChange], which updates the
 * state owned by the screen, and the next composition reads it back.
 */
private class CallbackState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    /**
     * Reading always returns the value given at construction. A write only calls onChange, so the
     * new value is seen after the owner recomposes and builds a new instance. Writing true to a
     * dialog flag made with false, for example, opens the dialog while value still reads false.
     */
    override var value: T
        get() = current
        set(value) { onChange(value) }
    /**
     * These make destructuring work like a normal state: the current value and the forwarding
     * setter.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = onChange
}

/**
 * A state held here, started from [value] and started again when [key] changes; every value it
 * takes is reported to [onChange].
 */
@Composable
private fun <T> mirroredState(key: Any?, value: T, onChange: (T) -> Unit): MutableState<T> {
    // A new key starts a fresh state from the current value. Otherwise later value arguments are
    // ignored, and the local state is the one that counts.
    val state = remember(key) { mutableStateOf(value) }
    // Holding the callback in updated state lets the collector call the newest onChange without
    // restarting the flow.
    val report = rememberUpdatedState(onChange)
    // snapshotFlow emits the starting value first and then each change, so the owner is told the
    // starting value once as well.
    LaunchedEffect(state) { snapshotFlow { state.value }.collect { report.value(it) } }
    return state
}

// Scan controls, toolbar and results grid of the screen; its body is ImageResultsContent, which
// reads and writes the screen's state through the states built here.
@Composable
private fun BoxWithConstraintsScope.ResultsBody(
    library: MediaLibrary,
    controller: ScanSessionController,
    feed: ResultFeed,
    feedState: ResultFeedState,
    exportGate: ExportGate,
    scope: CoroutineScope,
    gridState: LazyGridState,
    taskId: ScanTaskId?,
    summary: ScanTaskSummary?,
    page: LibraryPage?,
    mediaType: MediaType,
    mode: ScanMode,
    isVideo: Boolean,
    filter: MediaFilter,
    sources: List<ScanSource>,
    runtimeReady: Boolean,
    loading: Boolean,
    error: String?,
    loadError: String?,
    previewOpen: Boolean,
    onBack: () -> Unit,
    onNewScan: (() -> Unit)?,
    onAppScan: (() -> Unit)?,
    onSupport: (() -> Unit)?,
    onMediaTypeChange: (MediaType) -> Unit,
    onTaskIdChange: (String?) -> Unit,
    onRuntimeReadyChange: (Boolean) -> Unit,
    onLoadingChange: (Boolean) -> Unit,
    onErrorChange: (String?) -> Unit,
    onLoadErrorChange: (String?) -> Unit,
    onShowDetails: () -> Unit,
    onShowFilters: () -> Unit,
    onShowSort: () -> Unit,
    onOpenPreview: (List<String>, Int) -> Unit,
) {
    // Keyed on the feed, so a new task or filter never starts with a busy flag left over.
    val selectionBusy = remember(feed) { mutableStateOf(false) }
    // Not keyed on anything, so a folder picker in progress is still marked busy after a task or
    // filter change.
    val awaitingPicker = remember { mutableStateOf(false) }
    // onItemSelected writes the opened id, the snapshot of the list and then the index; the
    // index write opens the preview over that snapshot. An item missing from it opens at 0. The
    // library reads at most 60 items at once, so the preview gets a window of up to 60 around it.
    val openedIds = remember { mutableStateOf(emptyList<String>()) }
    val openedItems = remember { mutableStateOf(emptyList<LibraryItem>()) }
    // Reads always return -1. A write takes the clicked index, computes a window of at most 60 ids
    // around it, and opens the preview with the index inside that window.
    val openedIndex = CallbackState(-1) { index ->
        val ids = openedItems.value.map { it.id }
        val at = index.coerceAtLeast(0)
        // Centres the window where it can. Index 100 of 200 gives start = 70 and a preview index
        // of 30. Index 10 gives start 0 and index 10. With only 40 items the upper bound is 0, so
        // the whole list opens.
        val start = (at - 30).coerceIn(0, (ids.size - 60).coerceAtLeast(0))
        onOpenPreview(ids.drop(start).take(60), at - start)
    }
    // The grid is shown only while no preview is open, so there is no open list to patch here.
    val openPreview = remember { mutableStateOf<List<LibraryItem>?>(null) }
    // The CallbackState wrappers read the current screen values and forward writes to the screen's
    // callbacks. The dialog flags always read false and act only on a write of true, each opening
    // its dialog on the screen. rememberUpdatedState hands the content the newest filter, summary,
    // feed state and sources through State objects.
    ImageResultsContent(
        taskId = taskId,
        scope = scope,
        onNewScan = onNewScan,
        currentTaskId = CallbackState(taskId?.value, onTaskIdChange),
        loadProblem = CallbackState(loadError, onLoadErrorChange),
        library = library,
        controller = controller,
        onSearchApps = onAppScan,
        type = mediaType,
        showIssues = CallbackState(false) { if (it) onShowDetails() },
        selectionBusy = selectionBusy,
        feed = feed,
        filter = rememberUpdatedState(filter),
        page = page,
        gridState = gridState,
        previewIds = openedIds,
        previewItems = openedItems,
        previewIndex = openedIndex,
        exportGate = exportGate,
        onBack = onBack,
        summaryState = rememberUpdatedState(summary),
        onContactSupport = onSupport,
        typeName = CallbackState(mediaType.name) { onMediaTypeChange(MediaType.valueOf(it)) },
        mode = mode,
        awaitingPicker = awaitingPicker,
        actionProblem = CallbackState(error, onErrorChange),
        countPartial = isVideo,
        showFilters = CallbackState(false) { if (it) onShowFilters() },
        showDatePresets = CallbackState(false) { if (it) onShowSort() },
        feedState = rememberUpdatedState(feedState),
        sources = rememberUpdatedState(sources),
        lastSelected = openPreview,
    )
}

// Secure preview of one result: zoom, pan and paging live here so the gesture handler can change
// them within one gesture, and each change is reported back to the screen.
@Composable
private fun ProtectedPreviewHost(
    library: MediaLibrary,
    item: LibraryItem,
    items: List<LibraryItem>,
    index: Int,
    access: PreviewAccess,
    scope: CoroutineScope,
    feed: ResultFeed,
    exportGate: ExportGate,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    onTransform: (Float, Float, Float) -> Unit,
    onIndexChange: (Int) -> Unit,
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    working: Boolean,
    onWorkingChange: (Boolean) -> Unit,
    message: String?,
    onMessageChange: (String?) -> Unit,
    actionError: String?,
    onActionErrorChange: (String?) -> Unit,
    onError: (String?) -> Unit,
    onClose: () -> Unit,
    onPreviewRules: (() -> Unit)?,
    onMembership: (() -> Unit)?,
) {
    // Zoom and pan start from the screen's values for this item and are kept here per item id, so
    // the gesture handler can update them many times within one gesture.
    val zoom = remember(item.id) { mutableStateOf(scale) }
    val panX = remember(item.id) { mutableStateOf(offsetX) }
    val panY = remember(item.id) { mutableStateOf(offsetY) }
    val reportTransform = rememberUpdatedState(onTransform)
    // Every zoom or pan change, including the starting values, is passed to onTransform. The
    // effect restarts with the new state objects when the item changes.
    LaunchedEffect(zoom, panX, panY) {
        snapshotFlow { Triple(zoom.value, panX.value, panY.value) }.collect { (s, x, y) -> reportTransform.value(s, x, y) }
    }
    // Keyed on the item list, so a new window resets the page to the incoming index, while paging
    // inside one window keeps the local value.
    val pageIndex = mirroredState(items, index, onIndexChange)
    // The selection mark and the action error are both reset from the screen's values whenever
    // another item is shown.
    val selectedState = mirroredState(item.id, selected, onSelectedChange)
    val errorState = mirroredState(item.id, actionError, onActionErrorChange)
    // Clearing the ids or the items closes the preview; a patched list only marks a selection,
    // which selectedState already shows.
    val ids = mirroredState<List<String>?>(items, items.map { it.id }) { if (it == null) onClose() }
    val openItems = mirroredState<List<LibraryItem>?>(items, items) { if (it == null) onClose() }
    // The info flag, the fitted display size and the last preview frame are local to one item and
    // start empty when the item changes.
    val showInfo = remember(item.id) { mutableStateOf(false) }
    val displaySize = remember(item.id) { mutableStateOf<PreviewDisplaySize?>(null) }
    val frame = remember(item.id) { mutableStateOf<PreviewFrame?>(null) }
    // The local states are passed down by reference, so the surface and the gesture handler write
    // to them directly.
    ResultsPreviewSurface(
        item, scope, library, access, zoom, panX, panY, pageIndex, items, showInfo, ids, openItems,
        onPreviewRules, errorState, displaySize, frame, onMembership, feed, selectedState, exportGate,
    )
}

/**
 * The icons and text labels below each delegate to the shared singleton holder for this screen,
 * passing the row scope where the label needs one.
 */
@Composable
private fun closeIcon() = ComposableSingletonsImageResultsScreen.closeIcon()

@Composable
private fun zoomIcon() = ComposableSingletonsImageResultsScreen.zoomIcon()

@Composable
private fun RowScope.WatermarkUpgradeLabel() = ComposableSingletonsImageResultsScreen.previewRulesLabel(this)

@Composable
private fun RowScope.VideoExportLabel() = ComposableSingletonsImageResultsScreen.playVideoLabel(this)

@Composable
private fun RowScope.PreviousPageLabel() = ComposableSingletonsImageResultsScreen.previousItemLabel(this)

@Composable
private fun RowScope.NextPageLabel() = ComposableSingletonsImageResultsScreen.nextItemLabel(this)

@Composable
private fun infoIcon() = ComposableSingletonsImageResultsScreen.infoIcon()

@Composable
private fun RowScope.WatermarkPreviewLabel() = ComposableSingletonsImageResultsScreen.memberPreviewLabel(this)
