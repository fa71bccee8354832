/*
 * Builds a click handler over shared state: selecting picks the branch, selected holds item ids,
 * and previewId names the item to preview.
 */
package com.rennefen.recovery.feature.history

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.recovery.RecoveredMedia

/**
 * Toggles the item's selection in selection mode, otherwise opens its preview.
 */
private class SelectOrPreviewClick(
    val saved: RecoveredMedia,
    val selecting: MutableState<Boolean>,
    val selected: MutableState<List<String>>,
    val previewId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            val selectedIds = selected.value
            val exists = selectedIds.contains(saved.id)
            // Assigns a new list instead of mutating, so observers see the change, and adds the id
            // only when absent.
            selected.value = if (exists) selectedIds - saved.id else selectedIds + saved.id
        } else {
            previewId.value = saved.id
        }
    }
}
