/*
 * Snaps a lazy grid to item zero without animating; being suspend, it must be called from a
 * coroutine.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.scrollGridToStartAgain(list: LazyGridState) {
    list.scrollToItem(0)
}
