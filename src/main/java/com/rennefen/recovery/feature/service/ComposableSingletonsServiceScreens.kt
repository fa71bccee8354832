/*
 * Keeps two styled Compose lambdas as object vals, so each is built once and the same instance is
 * reused across compositions. One is a small padded white caption; the other lays out a label
 * followed by an arrow icon for a Row-scoped slot.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView

/**
 * Internal composable lambdas for the service screens.
 */
internal object ComposableSingletonsServiceScreens {

    /**
     * The white text has no background of its own, so contrast depends on the container that draws
     * it; a 15sp line height on 10sp text gives 1.5 times spacing.
     */
    internal val sceneExampleTitle: @Composable (() -> Unit) =
        {
            Text(
                text = "\u573a\u666f\u793a\u4f8b",
                modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 10.sp,
                lineHeight = 15.sp,
            )
        }

    /**
     * Within the RowScope, the children sit left to right: the 12sp text, a fixed 5dp gap, then a
     * 16dp arrow icon, so the icon always trails the label.
     */
    internal val consultSceneButton: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "\u54a8\u8be2\u6b64\u573a\u666f",
                fontSize = 12.sp,
            )
            Spacer(Modifier.width(5.dp))
            RecoveryIconView(
                icon = RecoveryIcon.Arrow,
                modifier = Modifier.size(16.dp),
            )
        }
}
