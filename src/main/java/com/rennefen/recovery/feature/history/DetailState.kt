/*
 * Defines the three states a history detail view can be in; Ready may carry no record.
 */
package com.rennefen.recovery.feature.history

import com.rennefen.recovery.core.history.HistoryRecord

sealed interface DetailState {
    data object Loading : DetailState
    data class Ready(val record: HistoryRecord?) : DetailState
    data object Failed : DetailState
}
