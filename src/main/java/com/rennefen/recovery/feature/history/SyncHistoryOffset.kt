/*
 * Sets offset to the current row count once loading is false; otherwise offset stays unchanged.
 */
package com.rennefen.recovery.feature.history

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.recovery.RecoveredMedia

internal fun syncHistoryOffset(loading: MutableState<Boolean>, rows: MutableState<List<RecoveredMedia>>, offset: MutableState<Int>) {
    if (!loading.value) offset.value = rows.value.size
}
