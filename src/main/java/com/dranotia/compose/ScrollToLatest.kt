/*
 * Animates the list to index 0, requests a jump there as well, then turns follow mode on.
 */
package com.dranotia.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToLatest(
    listState: LazyListState,
    followLatest: MutableState<Boolean>
) {
    listState.animateScrollToItem(0)
    listState.requestScrollToItem(0)
    // Set only after the suspending animation returns, so a cancelled scroll leaves follow mode
    // unchanged.
    followLatest.value = true
}
