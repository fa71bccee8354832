/*
 * Supplies fixed Compose text lambdas for a microphone permission prompt: a row-scoped decline
 * label and a semibold heading without a receiver.
 */
package com.dranotia.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsVoiceUiKt {
    /**
     * Declines for now, at 16 sp, for use inside a row.
     */
    internal val declineMicrophoneLabel: @Composable RowScope.() -> Unit = {
        Text(
            "暂不开启",
            fontSize = 16.sp
        )
    }

    /**
     * Has no RowScope receiver, so it can be passed where plain composable content is expected.
     */
    internal val microphoneReasonTitle: @Composable () -> Unit = {
        Text(
            "为什么需要麦克风权限？",
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
