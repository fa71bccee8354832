package com.rennefen.recovery.feature.results

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSessionController
import com.rennefen.recovery.core.recovery.ScanSource
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readSourceLabel(state: MutableState<String>): String = state.value

/**
 * A missing summary or missing stats counts as 0 candidates.
 */
private fun ScanTaskSummary?.candidatesFor(video: Boolean): Long = if (video) this?.stats?.videoCandidates ?: 0L else this?.stats?.imageCandidates ?: 0L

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
private fun run(scope: CoroutineScope, errorState: MutableState<String?>, block: suspend () -> Unit) {
    scope.launch {
        // A stale message from an earlier action is cleared before the new one starts.
        setError(errorState, null)
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen never shows up as a failed
            // operation.
            throw e
        } catch (e: Exception) {
            val message = e.message
            // Only messages that already contain CJK text are shown as they are.
            val text = if (message != null && message.any { it in '\u4e00'..'\u9fff' }) {
                message
            } else {
                "操作未完成，请重试或重新选择原目录"
            }
            setError(errorState, text)
        }
    }
}

private suspend fun begin(
    controller: ScanSessionController,
    mode: ScanMode,
    taskIdState: MutableState<String?>,
    source: ScanSourceId,
) {
    // The task id changes only after startNew returns; if it throws, the previous id is kept.
    setTaskId(taskIdState, controller.startNew(source, mode).value)
}

private fun readRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun more(
    loadErrorState: MutableState<String?>,
    feed: ResultFeed,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
) {
    // The previous load error is dropped before retrying, so its message does not linger while the
    // next page loads.
    if (readLoadError(loadErrorState) != null) {
        setLoadError(loadErrorState, null)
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
            // Page-load failures are caught here and go to the load error instead, so the general
            // error stays cleared for them.
            setLoadError(loadErrorState, "结果暂时无法载入")
        }
    }
}

private fun select(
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
        feed.select(item.id, yes) { library.select(item, yes) }
        // The open preview list is patched in place to show the new flag; a null preview stays
        // null.
        setPreview(
            previewState,
            readPreview(previewState)?.map { if (it.id == item.id) it.copy(selected = yes) else it },
        )
        // Runs only when selecting succeeded, since an exception skips it.
        after()
    }
}

private fun clear(
    selectionBusyState: MutableState<Boolean>,
    feed: ResultFeed,
    library: MediaLibrary,
    task: ScanTaskId,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
) {
    // The busy flag is set before launching, so a second tap that arrives before the coroutine
    // runs is ignored.
    if (!readSelectionBusy(selectionBusyState)) {
        setSelectionBusy(selectionBusyState, true)
        run(scope, errorState) {
            try {
                feed.clear { library.clearSelection(task) }
            } finally {
                // The flag is reset even on failure or cancellation, otherwise clearing could
                // never be retried.
                setSelectionBusy(selectionBusyState, false)
            }
        }
    }
}
