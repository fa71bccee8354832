/*
 * Holds the tutorial's back and close button labels as shared RowScope lambdas, each made once and
 * reused.
 */
package com.rennefen.recovery.feature.discovery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content used by the Harmony directory tutorial.
object ComposableSingletonsHarmonyDirectoryTutorial {

    internal val previousStepLabel: @Composable RowScope.() -> Unit = {
        Text(text = "上一步")

    }


    internal val closeTutorialLabel: @Composable RowScope.() -> Unit = {
        Text(text = "关闭教程")

    }
}
