/*
 * Keeps three fixed row-scoped Compose text lambdas for engagement content. Each is created once
 * as an object field, so callers reuse the same instances.
 */
package com.dranotia.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEngagementKt {
    /**
     * Shown when an image fails to load, asking the user to tap to retry.
     */
    internal val imageRetryLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "图片加载失败，点击重试"
        )
    }

    internal val viewCampaignLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "查看活动"
        )
    }

    /**
     * Prompts the user to tap to open the campaign poster.
     */
    internal val viewPosterLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "点击查看活动海报"
        )
    }
}
