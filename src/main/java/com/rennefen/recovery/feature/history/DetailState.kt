package com.rennefen.recovery.feature.history

import com.rennefen.recovery.core.history.HistoryRecord

sealed interface DetailState {
    data object Loading : DetailState
    /**
     * A null record is still a completed load, not Failed.
     */
    data class Ready(val record: HistoryRecord?) : DetailState
    data object Failed : DetailState
}
