/*
 * Loads a feedback draft from a repository into an observable state, then writes it back in the
 * background after each edit or explicit save. Each edit bumps a revision counter. Each write runs
 * under a mutex and reports its result only if no newer edit arrived in the meantime. Edits and
 * saves are ignored while loading or after a failed load; load() retries. Page leave and enter
 * cancel and restart a pending load, and close stops all work.
 */
package com.rennefen.recovery.feature.support

import com.rennefen.recovery.core.support.FeedbackDraft
import com.rennefen.recovery.core.support.FeedbackDraftRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Single-writer feedback draft persistence with visible load and save failures. */
class FeedbackController(
    private val repository: FeedbackDraftRepository,
    parentScope: CoroutineScope,
) {
    /**
     * A supervisor child of the parent's job, so one failed launch does not cancel the others, and
     * cancelling it stops only this controller's work.
     */
    private val job = SupervisorJob(parentScope.coroutineContext[Job])
    private val scope = CoroutineScope(parentScope.coroutineContext + job)
    private val writes = Mutex()
    private val mutableState = MutableStateFlow(FeedbackState())
    /**
     * Counts edits; persist captures it to detect writes that a later edit has superseded.
     */
    private var revision = 0
    private var loadJob: Job? = null
    private var closed = false
    val state: StateFlow<FeedbackState> = mutableState.asStateFlow()

    init {
        load()
    }

    fun load() {
        if (closed) return
        if (loadJob?.isActive == true) return
        mutableState.update { it.copy(loading = true, loadFailed = false) }
        loadJob = scope.launch {
            try {
                val draft = repository.load()
                // Stops a load cancelled by leavePage or close from publishing its draft.
                ensureActive()
                // Replaces the whole state, clearing any earlier flags; saved is true when the
                // loaded draft has any content.
                mutableState.value = FeedbackState(
                    draft = draft,
                    loading = false,
                    saved = draft.message.isNotEmpty() || draft.contact.isNotEmpty(),
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported as a load failure.
                throw e
            } catch (_: Exception) {
                mutableState.update { it.copy(loading = false, loadFailed = true) }
            }
        }
    }

    /**
     * Defaults keep the other field, so edit(message = "x") leaves contact unchanged; a
     * 5001-character message is silently dropped.
     */
    fun edit(message: String = state.value.draft.message, contact: String = state.value.draft.contact) {
        if (closed || state.value.loading || state.value.loadFailed ||
            message.length > 5000 ||
            contact.length > 200
        ) return
        revision += 1
        mutableState.update {
            it.copy(
                draft = FeedbackDraft(message = message, contact = contact),
                saved = false,
                saveFailed = false,
                validationFailed = false,
            )
        }
        persist()
    }

    fun save() {
        if (closed || state.value.loading || state.value.loadFailed) return
        // Only explicit saves reject a blank message; edit still persists blank drafts.
        if (state.value.draft.message.isBlank()) {
            mutableState.update { it.copy(validationFailed = true) }
            return
        }
        persist()
    }

    private fun persist() {
        if (closed || state.value.loading || state.value.loadFailed) return
        val expected = revision
        mutableState.update { it.copy(saving = true, saved = false, saveFailed = false) }
        scope.launch {
            writes.withLock {
                // A newer edit has superseded this write.
                if (expected != revision) return@withLock
                try {
                    // Reads the draft at write time, so the latest edit is what gets written.
                    val draft = state.value.draft
                    repository.save(draft)
                    ensureActive()
                    // If edit 3 is saving when edit 4 arrives, this write finishes, but 3 ≠ 4, so
                    // saving stays true until write 4 reports.
                    if (expected == revision) {
                        mutableState.update { it.copy(saving = false, saved = true, saveFailed = false) }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    if (expected == revision) {
                        mutableState.update { it.copy(saving = false, saved = false, saveFailed = true) }
                    }
                }
            }
        }
    }

    fun leavePage() {
        // Loading stays true after the cancel, so enterPage knows to restart the load.
        if (state.value.loading) {
            loadJob?.cancel()
            loadJob = null
        }
    }

    fun enterPage() {
        if (state.value.loading && loadJob?.isActive == true) return
        // Restarts only a load that was cancelled, not one that failed.
        if (state.value.loading) load()
    }

    fun close() {
        closed = true
        job.cancel()
    }
}
