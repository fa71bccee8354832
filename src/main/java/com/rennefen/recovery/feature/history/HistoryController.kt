/*
 * Loads the history records of one kind from the repository and publishes the progress as a
 * StateFlow that starts at Loading. Construction starts the first load. retry starts another load
 * only when none is running and close has not been called. Each load ends in Ready with the
 * records, or Failed on any exception other than cancellation. close cancels this controller's
 * job, which cancels any load in flight.
 */
package com.rennefen.recovery.feature.history

import com.rennefen.recovery.core.history.HistoryKind
import com.rennefen.recovery.core.history.HistoryRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HistoryController(
    private val repository: HistoryRepository,
    private val kind: HistoryKind,
    parent: CoroutineScope,
) {
    /**
     * Parenting the SupervisorJob to the parent's Job means cancelling the parent also cancels
     * these loads, while close cancels only this controller's work.
     */
    private val job = SupervisorJob(parent.coroutineContext[Job])
    private val scope = CoroutineScope(parent.coroutineContext + job)
    private val mutableState = MutableStateFlow<HistoryState>(HistoryState.Loading)
    private var request: Job? = null
    private var closed = false
    val state: StateFlow<HistoryState> = mutableState.asStateFlow()

    init {
        retry()
    }

    fun retry() {
        // This check stops repeated calls from running two loads at once.
        if (closed || request?.isActive == true) return
        mutableState.value = HistoryState.Loading
        request = scope.launch {
            try {
                val records = repository.list(kind)
                // Drop the result if this request was cancelled while loading.
                ensureActive()
                mutableState.value = HistoryState.Ready(records)
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                mutableState.value = HistoryState.Failed
            }
        }
    }

    fun close() {
        // The flag is needed because launching on the cancelled scope starts nothing, while retry
        // would already have set Loading, leaving the state stuck there.
        closed = true
        job.cancel()
    }
}
