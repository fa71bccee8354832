/*
 * Updates follow-latest mode and the history anchor from each viewport snapshot, and marks
 * messages read once the latest message is visible.
 */
package com.dranotia.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

internal fun handleViewport(
    viewport: ChatViewport,
    wasScrolling: Ref.BooleanRef,
    newMessages: ChatNewMessages,
    viewModel: CustomerSupportViewModel,
    followLatest: MutableState<Boolean>,
    state: State<CustomerSupportUiState>,
    historyCount: MutableIntState,
    historyStartSequence: MutableLongState,
    newMessageCount: MutableIntState
) {
    // wasScrolling holds the previous call's flag, so this is true only on the call where
    // scrolling stops.
    val scrollEnded = viewport.scrolling.not() && wasScrolling.element
    if (viewport.scrolling || scrollEnded) {
        if (followLatest.value && viewport.atLatest.not()) {
            // Leaving follow mode anchors history at the oldest of the last historyCount messages,
            // or 0 if none; with 20 messages and historyCount 5 that is the 16th message.
            historyStartSequence.longValue = state.value.messages.takeLast(historyCount.intValue).firstOrNull()?.sequence ?: 0L
        }
        followLatest.value = viewport.atLatest
    }
    wasScrolling.element = viewport.scrolling
    // Seeing the latest message re-enables follow mode and clears the anchor even when no scroll
    // happened.
    if (viewport.atLatest && viewport.latestVisible) {
        followLatest.value = true
        historyStartSequence.longValue = 0L
        newMessages.latestVisible(state.value.messages)
        newMessageCount.intValue = newMessages.count
        // Messages are marked read only while the screen is resumed.
        if (viewport.resumed) viewModel.markRead()
    }
}
