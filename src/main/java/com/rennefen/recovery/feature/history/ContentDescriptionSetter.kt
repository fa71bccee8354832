/*
 * Supplies a semantics block that sets the accessibility description to a fixed label followed by
 * the recovered media's name.
 */
package com.rennefen.recovery.feature.history

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.rennefen.recovery.core.recovery.RecoveredMedia

private class ContentDescriptionSetter(
    val saved: RecoveredMedia,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(it: SemanticsPropertyReceiver) {
        it.contentDescription = "已恢复 ${saved.media.name}"
    }
}
