/*
 * Shows the paged grid of recovered photos and videos, and a detail page for one history record.
 * In HistoryScreen a LaunchedEffect keyed on library, kind, offset and refresh loads one page at a
 * time. Filter chips, the refresh button and a closed export result reset the list to the first
 * page, while the trailing "next" grid item moves offset forward. Taps, long presses and the
 * selection bar share the same selectedIds list, and re-saving goes through the export gate, whose
 * result batch id drives the ExportFeedback dialog. HistoryDetailScreen loads a record through
 * produceState and restarts it when its retry counter changes.
 */
package com.rennefen.recovery.feature.history

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.history.HistoryOutcome
import com.rennefen.recovery.core.history.HistoryRecord
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.previewAccess
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.RecoveredMedia
import com.rennefen.recovery.core.recovery.RecoveredPage
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.mediaSizeLabel
import com.rennefen.recovery.design.components.SymbolTile
import com.rennefen.recovery.feature.results.ExportFeedback
import com.rennefen.recovery.feature.results.ExportGateHost
import com.rennefen.recovery.feature.results.rememberExportGate
import com.rennefen.recovery.feature.support.SupportAction
import com.rennefen.recovery.feature.support.SupportCard
import com.rennefen.recovery.feature.support.SupportPage
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.support_history_detail
import com.rennefen.recovery.resources.support_loading
import com.rennefen.recovery.resources.support_history_error
import com.rennefen.recovery.resources.support_history_error_body
import com.rennefen.recovery.resources.support_retry
import com.rennefen.recovery.resources.support_history_missing
import com.rennefen.recovery.resources.support_history_missing_body
import com.rennefen.recovery.resources.support_record_type
import com.rennefen.recovery.resources.support_photo
import com.rennefen.recovery.resources.support_video
import com.rennefen.recovery.resources.support_record_time
import com.rennefen.recovery.resources.support_record_id
import com.rennefen.recovery.resources.support_record_resource
import com.rennefen.recovery.resources.support_record_resource_missing
import com.rennefen.recovery.resources.support_status_discovered
import com.rennefen.recovery.resources.support_status_previewed
import com.rennefen.recovery.resources.support_status_exported
import com.rennefen.recovery.resources.support_status_partial
import com.rennefen.recovery.resources.support_status_failed
import org.jetbrains.compose.resources.stringResource
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/**
 * Grid screen of exported copies with a media-type filter, incremental paging, a selection mode
 * for saving copies again, and a preview dialog for a single item.
 */
@Composable
fun HistoryScreen(
    route: AppRoute, container: AppContainer, onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit, modifier: Modifier,
) {
    val exportGate = rememberExportGate(); val library = container.mediaLibrary
    // The filter, the selection and the open preview use rememberSaveable, so they survive
    // recreation. The loaded rows, totals and paging flags use plain remember and start empty, so
    // they are reloaded from offset 0.
    var kind by rememberSaveable { mutableStateOf<String?>(null) }; var rows by remember { mutableStateOf(emptyList<RecoveredMedia>()) }
    var total by remember { mutableStateOf(0L) }; var more by remember { mutableStateOf(false) }; var offset by remember { mutableStateOf(0) }
    var refresh by remember { mutableStateOf(0) }; var loading by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    var selected by rememberSaveable { mutableStateOf<String?>(null) }; val member by container.membership.state.collectAsState(); var managing by rememberSaveable { mutableStateOf(false) }
    var selectedIds by rememberSaveable { mutableStateOf(emptyList<String>()) }; var managementBusy by remember { mutableStateOf(false) }
    var exportFeedback by rememberSaveable { mutableStateOf<String?>(null) }; val scope = rememberCoroutineScope(); val grid = rememberLazyGridState()

    // Changing any key cancels the running load and starts a new one. The refresh counter exists
    // only to force a rerun when offset is already 0 and nothing else changed.
    LaunchedEffect(library, kind, offset, refresh) {
        loading = true; error = null
        try {
            // Without a library the page is empty, with total 0 and no more. The kind string goes
            // through MediaType.valueOf, so chip values must match the enum constant names
            // exactly. Any exception from valueOf or from the load ends in the catch below.
            val page = library?.recoveredPage(kind?.let(MediaType::valueOf), offset) ?: RecoveredPage(emptyList(), 0, false)
            // A load at offset 0 replaces the list, and a later one appends. For example, 40 rows
            // plus a page of 40 at offset 40 give 80 rows. distinctBy keeps the first occurrence,
            // so an item that comes back in a later page keeps its earlier entry and grid keys
            // stay unique.
            rows = if (offset == 0) page.items else (rows + page.items).distinctBy { it.id }; total = page.total; more = page.more
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a load replaced by a new key does not show the error
            // text.
            throw e
        } catch (e: Exception) {
            error = "恢复相册读取失败，请重试。"
        } finally {
            // loading is cleared even on cancellation. The next launched run sets it back to true
            // at once.
            loading = false
        }
    }
    BoxWithConstraints(modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Columns are the width less 8dp, divided by 120dp, or by 140dp at large font scales, then
        // truncated and clamped to 2..6. For example, 360dp at scale 1.0 gives 352/120 = 2.93, so
        // 2 columns. 600dp gives 4, and 1000dp gives 8, clamped to 6.
        val columns = (((maxWidth.value - 8f) / if (density.fontScale >= 1.6f) 140 else 120).toInt()).coerceIn(2, 6)
        val gridCells = GridCells.Fixed(columns)
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(start = 18.dp, end = 10.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (container.platform.kind == PlatformKind.Harmony) "已恢复内容" else "恢复相册", Modifier.weight(1f), fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 35.sp)
                // Leaving selection mode drops the selection, so re-entering starts empty. The
                // button is disabled when nothing is loaded, unless selection mode is on.
                TextButton(onClick = { managing = !managing; if (!managing) selectedIds = emptyList() }, enabled = managing || rows.isNotEmpty()) { Text(if (managing) "完成" else "选择") }
            }
            // The count is the total reported by the last page, not the number of rows loaded so
            // far.
            Text("已导出的照片和视频 · $total 项", Modifier.padding(horizontal = 18.dp, vertical = 5.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 18.sp)
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // A null value stands for all kinds. Picking a chip clears the rows, goes back to
                // offset 0 and bumps refresh, so even tapping the chip already selected reloads.
                listOf(null to "全部", "Photo" to "照片", "Video" to "视频").forEach { (value, label) ->
                    FilterChip(kind == value, { kind = value; offset = 0; rows = emptyList(); refresh++ }, { Text(label, fontSize = 12.sp) }, shape = RoundedCornerShape(11.dp))
                }
                Spacer(Modifier.weight(1f))
                // Refresh keeps the current rows on screen while reloading. The offset-0 result
                // then replaces them.
                IconButton({ offset = 0; refresh++ }, Modifier.semantics { contentDescription = "刷新恢复相册" }) { RecoveryIconView(RecoveryIcon.Refresh, Modifier.size(22.dp)) }
            }
            // The load error sits above the grid and is cleared when the next load starts.
            error?.let { Text(it, Modifier.padding(horizontal = 18.dp, vertical = 6.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.error) }
            LazyVerticalGrid(gridCells, Modifier.weight(1f), grid, contentPadding = PaddingValues(4.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // The empty message is shown only when no load is running. An empty list during a
                // load shows the placeholder at the end of the grid instead.
                if (rows.isEmpty() && !loading) item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 64.dp),
                        verticalArrangement = Arrangement.spacedBy(15.dp), horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SymbolTile(RecoveryIcon.Photo); Text("还没有恢复的照片和视频", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Text("导出成功后，内容会保存在这里，也可以前往系统相册查看。", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 22.sp)
                        PrimaryActionButton("去扫描", { onNavigate(AppRoute.Home) }, Modifier.fillMaxWidth())
                    }
                }
                // groupBy keeps days in the order their first row appears, and keeps rows in list
                // order within each day. Without a library every row falls under the single
                // fallback header. Each day yields one header keyed "day:" plus its label.
                rows.groupBy { library?.calendarDay(it.exportedAt) ?: "已导出" }.forEach { (day, dayRows) ->
                    item("day:$day", span = { GridItemSpan(maxLineSpan) }) { Text(day, Modifier.padding(12.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                    // Row ids serve as item keys, which relies on the dedupe above. Content type
                    // follows the media kind, so photo and video tiles are reused separately.
                    items(
                        dayRows.size,
                        key = { dayRows[it].id },
                        contentType = { dayRows[it].media.kind },
                    ) { index ->
                        val row = dayRows[index]
                        // A long press turns selection mode on and toggles this row. A tap toggles
                        // the row only in selection mode; otherwise it opens the preview by
                        // storing the row's id in selected.
                        Box(
                            Modifier
                                .aspectRatio(1f).semantics(mergeDescendants = true) {
                                    // The merged semantics read the item name, then the format and
                                    // size, as one label for the whole tile.
                                    contentDescription = "${recoveredMediaAccessibilityLabel(row)}，${recoveredFileLabel(row)}"
                                }
                                .combinedClickable(onLongClick = { managing = true; selectedIds = if (row.id in selectedIds) selectedIds - row.id else selectedIds + row.id }) { if (managing) { selectedIds = if (row.id in selectedIds) selectedIds - row.id else selectedIds + row.id } else { selected = row.id } },
                        ) {
                            RecoveredThumbnail(row, library)
                            // The checkbox uses the same toggle as the tile, so either control
                            // adds or removes the id.
                            if (managing) Checkbox(row.id in selectedIds, { selectedIds = if (row.id in selectedIds) selectedIds - row.id else selectedIds + row.id }, Modifier.align(Alignment.TopEnd))
                            Row(Modifier.align(Alignment.BottomEnd).padding(5.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Only videos get the duration text, and every tile gets the kind
                                // pill.
                                if (row.media.kind == MediaType.Video) Text(recoveredVideoLabel(row), fontSize = 10.sp, color = Color.White, maxLines = 1)
                                MediaTypePill(row.media.kind == MediaType.Photo)
                            }
                        }
                    }
                }
                // The "next" item exists only while the last page reported more. It is composed
                // only when scrolled near, which is what triggers the next page.
                if (more) item("next", span = { GridItemSpan(maxLineSpan) }) {
                    // Keyed on rows.size, this runs once per list length. It moves offset to the
                    // number of rows loaded, for example 80, unless a load is already running.
                    LaunchedEffect(rows.size) { if (!loading) offset = rows.size }
                    Box(Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) }
                }
                // The placeholder covers only the first load of an empty list. Later pages show
                // the small spinner in the "next" item.
                if (loading && rows.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { loadingPlaceholder() }
            }
            // The bottom bar appears only in selection mode and reports how many items are chosen.
            if (managing) Surface(color = MaterialTheme.colorScheme.surface) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("已选 ${selectedIds.size} 项", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("将另存为新副本", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The ids are copied at click time, and their count is what the gate is asked
                    // about. The button needs at least one selected item and no busy state.
                    PrimaryActionButton(if (managementBusy) "正在准备" else "再次保存", { val ids = selectedIds.toList(); exportGate.request(ids.size.toLong()) { resaveIds(library, ids) } }, enabled = selectedIds.isNotEmpty() && !managementBusy)
                }
            }
        }
    }
    // The preview needs both a library and the selected id among the loaded rows. If a reload
    // drops that row, no dialog shows even though selected still holds the id.
    if (library != null) {
        rows.firstOrNull { it.id == selected }?.let { item ->
            RecoveredPreviewDialog(item, library, previewAccess(member.entitlement), { selected = null }) { exportGate.request(1) { resaveMedia(library, item) } }
        }
    }
    // exportFeedback holds the batch id from the gate. Dismissing the dialog clears it and reloads
    // from offset 0, so newly saved copies appear.
    if (library != null) exportFeedback?.let { message ->
        ExportFeedback(
            library = library, batchId = message, onDismiss = { exportFeedback = null; offset = 0; refresh++ },
            membership = container.membership, onMembership = { onNavigate(AppRoute.Membership(MemberOrigin.Export)) },
        )
    }
    // The host's result callback stores the batch id that opens the feedback dialog above.
    ExportGateHost(
        exportGate, container.membership, { onNavigate(AppRoute.Membership(MemberOrigin.Export)) },
    ) { exportFeedback = it }
}

/**
 * Launches block in this scope after clearing the shared error. Any non-cancellation exception
 * becomes one fixed message in that state, and cancellation still propagates.
 */
private fun CoroutineScope.action(error: MutableState<String?>, block: suspend () -> Unit) {
    launch {
        try {
            error.value = null; block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = "操作未完成，副本可能已被移动、删除或无法访问。"
        }
    }
}

/**
 * Detail page for one history id. It shows the outcome, media type, timestamp and id, and whether
 * the resource is still available, with a retry when loading fails.
 */
@OptIn(ExperimentalTime::class)
@Composable
fun HistoryDetailScreen(
    id: String,
    container: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    // The MutableState object is kept, not just its value, so a coroutine started from a click can
    // write the result that the line below reads.
    val savedState = remember { mutableStateOf<String?>(null) }
    var saved by savedState
    // Each retry increments attempt, and because attempt is a produceState key, the lookup
    // restarts.
    var attempt by remember { mutableStateOf(0) }
    val state by produceState<DetailState>(
        DetailState.Loading,
        container,
        id,
        attempt,
    ) {
        // Resetting to Loading on each restart makes a retry show the loading text again, not the
        // old failure.
        value = DetailState.Loading
        value = try {
            // A null record is still Ready, and it renders the missing-record card further down.
            DetailState.Ready(container.history.find(id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DetailState.Failed
        }
    }
    SupportPage(
        stringResource(Res.string.support_history_detail),
        onBack,
        modifier,
    ) {
        when (val detail = state) {
            DetailState.Loading -> Text(stringResource(Res.string.support_loading))
            DetailState.Failed -> SupportCard(
                stringResource(Res.string.support_history_error),
                stringResource(Res.string.support_history_error_body),
            ) {
                SupportAction(
                    stringResource(Res.string.support_retry),
                    { attempt += 1 },
                )
            }

            is DetailState.Ready -> detail.record?.let { record ->
                SupportCard(record.title, record.summary) {
                    Text(outcomeLabel(record.outcome))
                    Text(
                        stringResource(
                            Res.string.support_record_type,
                            stringResource(
                                if (record.mediaType == MediaType.Photo) {
                                    Res.string.support_photo
                                } else {
                                    Res.string.support_video
                                },
                            ),
                        ),
                    )
                    /**
                     * Instant.toString prints the epoch milliseconds as an ISO-8601 time in UTC,
                     * not in the device's local zone.
                     */
                    Text(
                        stringResource(
                            Res.string.support_record_time,
                            Instant.fromEpochMilliseconds(record.timestampEpochMillis).toString(),
                        ),
                    )
                    Text(stringResource(Res.string.support_record_id, record.id))
                }
                // Only ids starting with "export:" get the saved-copy button, and only when a
                // media library exists.
                if (id.startsWith("export:") && container.mediaLibrary != null) {
                    SupportAction("查看已保存副本", { scope.launch { openDetailExport(container, id, savedState) } })
                    saved?.let { Text(it) }
                }
                SupportCard(
                    stringResource(Res.string.support_history_detail),
                    stringResource(
                        if (record.resourceAvailable) {
                            Res.string.support_record_resource
                        } else {
                            Res.string.support_record_resource_missing
                        },
                    ),
                )
            } ?: SupportCard(
                stringResource(Res.string.support_history_missing),
                stringResource(Res.string.support_history_missing_body),
            )
        }
    }
}

/**
 * Used as an expression, the when must cover every HistoryOutcome, so a new outcome cannot compile
 * without a label here.
 */
@Composable
private fun outcomeLabel(outcome: HistoryOutcome): String = stringResource(
    when (outcome) {
        HistoryOutcome.Discovered -> Res.string.support_status_discovered
        HistoryOutcome.Previewed -> Res.string.support_status_previewed
        HistoryOutcome.Exported -> Res.string.support_status_exported
        HistoryOutcome.PartialFailure -> Res.string.support_status_partial
        HistoryOutcome.Failed -> Res.string.support_status_failed
    },
)

/**
 * Thumbnail of one recovered copy; a preview that reports Failed leaves a short note instead.
 */
@Composable
private fun RecoveredThumbnail(row: RecoveredMedia, library: com.rennefen.recovery.core.recovery.MediaLibrary?) {
    // Reset whenever the item or its export time changes.
    val frame = remember(row.id, row.exportedAt) { mutableStateOf<PreviewFrame?>(null) }
    // With a null library only the empty box is drawn, and the failure note cannot appear because
    // nothing updates the frame.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        library?.RecoveredPreview(row, Modifier.fillMaxSize(), onState = PreviewFrameSetter(frame))
        // The status is compared as the exact string "Failed". Any other status, or no frame yet,
        // leaves the thumbnail without the note.
        if (frame.value?.status == "Failed") {
            Text("预览不可用", Modifier.padding(6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

/** Spoken name of a tile, the same wording as ContentDescriptionSetter. */
private fun recoveredMediaAccessibilityLabel(row: RecoveredMedia): String = "已恢复 ${row.media.name}"

/** Format and size of the saved copy, e.g. "JPEG · 1.5 MB". */
private fun recoveredFileLabel(row: RecoveredMedia): String = "${row.media.format} · ${mediaSizeLabel(row.media.size)}"

/** Duration of a recovered video as m:ss; an unknown length reads "视频". */
private fun recoveredVideoLabel(row: RecoveredMedia): String {
    // Milliseconds are truncated to whole seconds. For example, 125000 gives 125 s, so "2:05", and
    // 59999 gives "0:59". There is no hour field, so 3725 s reads "62:05".
    val total = (row.media.durationMillis ?: return "视频") / 1000L
    return "${total / 60L}:${(total % 60L).toString().padStart(2, '0')}"
}

@Composable
private fun MediaTypePill(photo: Boolean) {
    // The first padding is an outer gap from the duration text, applied before the background. The
    // second pads the text inside the rounded background.
    Text(
        if (photo) "照片" else "视频",
        Modifier.padding(start = 4.dp).background(Color(0x99202020), RoundedCornerShape(6.dp)).padding(horizontal = 5.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 10.sp,
    )
}

/**
 * Full-width spinner with a caption, used only while the first page of an empty list loads.
 */
@Composable
private fun loadingPlaceholder() {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 64.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        Text("正在读取恢复相册", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
