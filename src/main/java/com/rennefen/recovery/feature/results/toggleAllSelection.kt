package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanTaskId

private suspend fun toggleAllSelection(feed: ResultFeed, library: MediaLibrary, task: ScanTaskId, filter: androidx.compose.runtime.MutableState<MediaFilter>, selectionBusy: androidx.compose.runtime.MutableState<Boolean>) {
    try {
        feed.toggleAll(
            { allowed -> library.selectAll(task, filter.value, allowed) },
            { library.clearSelection(task) },
        )
    } finally {
        // This function only clears selectionBusy, never sets it; finally clears it even when
        // toggleAll throws or is cancelled.
        selectionBusy.value = false
    }
}
