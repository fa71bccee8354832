/*
 * Renders the retry text for a pending voice message inside a RowScope.
 */
package com.dranotia.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private class RetryLabel(
    private val pending: SupportPendingVoice,
) {
    @Composable
    fun RowScope.Content() {
        // A true deliveryUnknown selects the first label and false selects the second, both at
        // 12sp.
        Text(if (pending.deliveryUnknown) "重试确认" else "重试发送", fontSize = 12.sp)
    }
}
