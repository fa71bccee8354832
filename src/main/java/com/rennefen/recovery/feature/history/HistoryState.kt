/*
 * Screen state for the history list: loading, a ready list of records, or failure.
 */
package com.rennefen.recovery.feature.history

import com.rennefen.recovery.core.history.HistoryRecord

sealed interface HistoryState {
    data object Loading : HistoryState
    data class Ready(val records: List<HistoryRecord>) : HistoryState
    data object Failed : HistoryState
}
