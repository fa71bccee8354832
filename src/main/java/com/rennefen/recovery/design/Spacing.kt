/*
 * Two shared spacing steps, in density-independent pixels, for layouts.
 */
package com.rennefen.recovery.design

import androidx.compose.ui.unit.dp

object Spacing {
    val small = 8.dp
    val large = 16.dp
}
