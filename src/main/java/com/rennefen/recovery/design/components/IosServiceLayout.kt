package com.rennefen.recovery.design.components

import androidx.compose.ui.unit.dp

/**
 * Shared inset, gap and corner-radius sizes, in dp, for service layouts.
 */
object IosServiceLayout {
    val inset = 16.dp
    val gap = 16.dp
    val radius = 18.dp
}
