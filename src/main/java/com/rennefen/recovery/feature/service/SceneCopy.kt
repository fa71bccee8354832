package com.rennefen.recovery.feature.service

import com.rennefen.recovery.design.components.RecoveryIcon

/**
 * Title, subtitle and icon shown for one scene.
 */
private data class SceneCopy(
    val title: String,
    val subtitle: String,
    val icon: RecoveryIcon,
)
