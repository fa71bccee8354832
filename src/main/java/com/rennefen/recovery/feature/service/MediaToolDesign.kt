/*
 * Groups the text, icon and tint used to present one media tool in its list entry and on its
 * import screen.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.ui.graphics.Color
import com.rennefen.recovery.design.components.RecoveryIcon

internal data class MediaToolDesign(
    val title: String,
    val listDetail: String,
    val importTitle: String,
    val importDetail: String,
    val albumAction: String,
    val icon: RecoveryIcon,
    val tint: Color,
)
