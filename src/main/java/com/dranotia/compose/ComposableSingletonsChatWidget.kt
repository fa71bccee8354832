/*
 * Holds a reusable Compose lambda that renders a small label as row-scoped content.
 */
package com.dranotia.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsChatWidgetKt {
    /**
     * Created once as an object field, so every caller reuses one instance.
     */
    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "移除",
            fontSize = 12.sp
        )
    }
}
