package com.rennefen.recovery.feature.results

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class MoreAction(
    private val loadError: MutableState<String?>,
    private val feed: ResultFeed,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // On failure, the load error replaces the general error rather than both showing.
        loadError.value = null
        feed.more(scope) { message ->
            loadError.value = message
            error.value = null
        }
    }
}
