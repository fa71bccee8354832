/*
 * Holds the fixed close icon and two text labels for the result filters, each created once with
 * the object and reused by every caller.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView

internal object ComposableSingletonsResultFilters {
    /**
     * No tint is passed, so the 21.dp close icon takes whatever colour RecoveryIconView uses by
     * default.
     */
    val closeIcon: @Composable (() -> Unit) = {
                        RecoveryIconView(RecoveryIcon.Close, Modifier.size(21.dp))
                        }
    /**
     * This has no receiver, so it fits plain composable slots. resetLabel needs a RowScope.
     */
    val allSourcesLabel: @Composable (() -> Unit) = {
            Text("全部来源")
        }
    val resetLabel: @Composable (RowScope.() -> Unit) = {
                    Text("重置")
                }
}
