package com.rennefen.recovery.feature.results

import androidx.compose.runtime.MutableState

import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanTaskId

import kotlinx.coroutines.CoroutineScope

private class ClearAction(
    private val selectionBusy: MutableState<Boolean>,
    private val feed: ResultFeed,
    private val library: MediaLibrary,
    private val task: ScanTaskId?,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Only the callback resets the busy flag, so it stays set until feed.clear reports back,
        // with a message or null.
        selectionBusy.value = true
        feed.clear(library, task, scope) { message ->
            selectionBusy.value = false
            error.value = message
        }
    }
}
