package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rennefen.recovery.core.product.MembershipService
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.product.UnconfiguredMembershipService
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaOrder
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSessionController
import com.rennefen.recovery.core.recovery.ScanSource
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanSourceKind
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import com.rennefen.recovery.design.components.RecoveryDialog
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Saves the filter by position, so save and restore must keep the same order. A null number is
 * stored as -1 and a missing source as an empty string, so any negative value or empty source
 * comes back as null. A wrong-typed entry falls back to its default.
 */
private val MediaFilterSaver = listSaver<MediaFilter, Any>(
    save = { filter -> listOf(
        filter.kindMask,
        filter.sourceId?.value.orEmpty(),
        filter.fromMillis ?: -1L,
        filter.toMillis ?: -1L,
        filter.minWidth ?: -1,
        filter.knownDimensionsOnly,
        filter.text,
        filter.minSizeBytes ?: -1L,
        filter.maxSizeBytes ?: -1L,
        filter.minDurationMillis ?: -1L,
        filter.maxDurationMillis ?: -1L,
        filter.savedByBrandOnly,
        filter.order.name,
    ) },
    restore = { saved ->
        val mask = saved[0] as? Int ?: MediaFilter().kindMask
        val source = saved[1] as? String
        val from = saved[2] as? Long ?: -1L
        val to = saved[3] as? Long ?: -1L
        val width = saved[4] as? Int ?: -1
        val knownDimensions = saved[5] as? Boolean ?: false
        val text = saved[6] as? String
        val minSize = saved[7] as? Long ?: -1L
        val maxSize = saved[8] as? Long ?: -1L
        val minDuration = saved[9] as? Long ?: -1L
        val maxDuration = saved[10] as? Long ?: -1L
        val savedByBrandOnly = saved[11] as? Boolean ?: false
        val order = (saved[12] as? String)?.let(MediaOrder::valueOf) ?: MediaOrder.Newest
        MediaFilter(
            kindMask = mask, sourceId = source?.takeIf { it.isNotEmpty() }?.let(::ScanSourceId),
            fromMillis = if (from >= 0L) from else null, toMillis = if (to >= 0L) to else null,
            minWidth = width.takeIf { it >= 0 }, knownDimensionsOnly = knownDimensions, text = text,
            minSizeBytes = minSize.takeIf { it >= 0L }, maxSizeBytes = maxSize.takeIf { it >= 0L },
            minDurationMillis = minDuration.takeIf { it >= 0L }, maxDurationMillis = maxDuration.takeIf { it >= 0L },
            savedByBrandOnly = savedByBrandOnly, order = order,
        )
    },
)

@Composable
fun ImageResultsScreen(
    library: MediaLibrary,
    onBack: () -> Unit,
    mediaType: MediaType = MediaType.Photo,
    initialTaskId: String? = null,
    access: PreviewAccess = PreviewAccess(unlocked = true, previewLimit = 5_000),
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
    // The chosen type is saved as its name and keyed on mediaType, so a new mediaType argument
    // discards the type picked on screen.
    var typeName by rememberSaveable(mediaType) { mutableStateOf(mediaType.name) }
    val effectiveType = MediaType.valueOf(typeName)
    val isVideo = effectiveType == MediaType.Video
    val mode = if (isVideo) ScanMode.Videos else ScanMode.Images
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Keyed on mediaType, so a new mediaType argument drops the selected task and returns to
    // initialTaskId.
    var taskIdValue by rememberSaveable(mediaType) { mutableStateOf(initialTaskId) }
    val taskId = taskIdValue?.let { ScanTaskId(it) }
    var summary by remember { mutableStateOf<ScanTaskSummary?>(null) }
    var showDetails by rememberSaveable(taskIdValue) { mutableStateOf(false) }
    // Keyed on mediaType, so a new mediaType argument resets the filter to its defaults.
    var filter by rememberSaveable(mediaType, stateSaver = MediaFilterSaver) {
        mutableStateOf(MediaFilter())
    }
    var error by remember { mutableStateOf<String?>(null) }
    var runtimeReady by remember { mutableStateOf(false) }
    // The fallback controller never resumes a task by itself (autoResume = false). It only shows
    // what this screen asks for.
    val controller = scanSession ?: remember(library) {
        ScanSessionController(
            repository = library.scans, activeTaskId = library::activeTask, scope = scope, autoResume = false,
        )
    }
    // The feed is rebuilt whenever the task or filter changes. This is what makes a new filter or
    // sort order take effect.
    val feed = remember(library, taskIdValue, filter) {
        if (taskId != null && feedStore != null) {
            feedStore.get(taskId, filter)
        } else {
            // The page loader reads the current filter each time it runs.
            ResultFeed { start, limit -> library.page(taskId!!, filter, start, limit) }
        }
    }
    val feedState by feed.state.collectAsState()
    val page = feedState.page
    // Resets the error and loading flags for each new feed, so they never carry over from another
    // task or filter.
    var loadError by remember(feed) { mutableStateOf<String?>(null) }
    var loading by remember(feed) { mutableStateOf(false) }
    val exportGate = rememberExportGate()
    var exportText by rememberSaveable { mutableStateOf<String?>(null) }
    var showFilters by remember { mutableStateOf(false) }
    var showSort by remember { mutableStateOf(false) }
    var previewIds by rememberSaveable { mutableStateOf<List<String>?>(null) }
    var previewIndex by rememberSaveable { mutableStateOf(0) }
    var previewItems by remember { mutableStateOf<List<LibraryItem>?>(null) }
    var sources by remember { mutableStateOf(emptyList<ScanSource>()) }
    // Only previewIds survives recreation, so the items are read again from the ids. This runs
    // only while previewItems is null, which opening a preview ensures by clearing it first.
    LaunchedEffect(previewIds) {
        if (previewIds != null && previewItems == null) {
            try {
                // An empty result is kept as null, so the preview stays closed. This also keeps
                // every shown list non-empty for the index clamp below.
                previewItems = library.items(previewIds!!).takeIf(List<LibraryItem>::isNotEmpty)
                previewIndex = 0
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                error = "无法重新读取预览，请重试"
            }
        }
    }
    // Show the task in the session, then follow its summary.
    LaunchedEffect(taskIdValue) {
        if (taskId != null) controller.show(taskId)
        summary = null
        if (taskId != null) try {
            library.scans.observeTask(taskId).collect { summary = it }
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            error = "无法读取任务记录，请重试"
        }
    }
    // True while the screen is resumed.
    var resultPageVisible by remember { mutableStateOf(false) }
    // Keyed on the task, so switching tasks while resumed sets visibility again.
    LifecycleResumeEffect(taskIdValue) {
        resultPageVisible = true
        onPauseOrDispose { resultPageVisible = false }
    }
    val state = summary?.state
    val generation = summary?.checkpoint?.generation
    // Reports again whenever the task state, checkpoint generation, page presence or visibility
    // changes.
    LaunchedEffect(taskIdValue, state, generation, page != null, resultPageVisible) {
        // Skips a summary left over from the previous task until the new one arrives.
        if (resultPageVisible && page != null) summary?.takeIf { it.id == taskId }?.let(controller::resultsDisplayed)
    }
    // Refreshes the feed every 1.5 s while a task is shown.
    LaunchedEffect(feed, taskIdValue) {
        while (isActive && taskId != null) {
            try {
                feed.refresh()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                loadError = "结果暂时无法载入"
            }
            delay(1_500L)
        }
    }
    // Synthetic fixture sources are hidden from the filter choices. A failed read gives an empty
    // list. With no task, the previous list is kept.
    LaunchedEffect(taskIdValue) {
        if (taskId != null) {
            sources = try {
                library.scans.sources().filter { source -> source.kind != ScanSourceKind.SyntheticFixture }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                emptyList()
            }
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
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
    // A missing progress estimate is shown as 0%.
    if (showDetails) RecoveryDialog(
        "扫描详情", onDismiss = { showDetails = false },
        content = {
            val item = summary
            Text(if (item == null) "本次没有启动扫描。" else "进度：${item.progressEstimate ?: 0}%\n已发现${if (isVideo) "视频" else "图片"}：${item.discovered}\n已跳过：${item.skipped}\n警告：${item.warnings}\n失败：${item.failures}")
        },
        actions = { TextButton({ showDetails = false }) { Text("完成") } },
    )

    if (showFilters) {
        val currentFilter = filter
        val availableSources = sources
        // Applying a filter scrolls the grid back to the top, because the rebuilt feed starts from
        // its first page.
        FilterDialog(library, currentFilter, availableSources, {
            filter = it; showFilters = false; scope.launch { gridState.scrollToItem(0) }
        }, { showFilters = false }, effectiveType)
    }
    if (showSort) SortDialog(filter.order, {
        filter = filter.copy(order = it); showSort = false; scope.launch { gridState.scrollToItem(0) }
    }, { showSort = false })
    previewItems?.let { list ->
        val item = list[previewIndex.coerceIn(0, list.lastIndex)]
        // All per-item preview state, including zoom and pan, starts fresh when the shown item
        // changes.
        var selected by remember(item.id) { mutableStateOf(item.selected) }
        var actionMessage by remember(item.id) { mutableStateOf<String?>(null) }
        var actionError by remember(item.id) { mutableStateOf<String?>(null) }
        var scale by remember(item.id) { mutableStateOf(1f) }
        var offsetX by remember(item.id) { mutableStateOf(0f) }
        var offsetY by remember(item.id) { mutableStateOf(0f) }
        var working by remember(item.id) { mutableStateOf(false) }
        // Writes the selection to the library after every composition of the preview, including
        // the first, which writes back the item's own value.
        SideEffect { library.setSelected(item, selected) }
        // Clears both ids and items so the reload effect does not reopen the preview.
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
    exportText?.let { value -> ExportFeedback(library, value, { exportText = null }, onRecovered, membership, onExportMembership) }
    // A finished export sets exportText. The text is saved across recreation, so the feedback
    // above shows again until it is dismissed.
    ExportGateHost(exportGate, membership, onExportMembership) { exportText = it }
}
