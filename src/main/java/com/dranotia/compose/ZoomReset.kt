/*
 * Returns a zoomed image to its unzoomed state: scale 1, zero offset.
 */
package com.dranotia.compose

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun resetZoom(scale: MutableFloatState, offset: MutableState<Offset>) {
    scale.floatValue = 1f
    offset.value = Offset.Zero
}
