/*
 * Renders content inside an optional simulated viewport by replacing LocalDensity for its subtree.
 * This lets the content lay out at a chosen dp width and font scale.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

@Composable
fun ReviewViewport(widthDp: Int? = null, fontScale: Float? = null, content: @Composable () -> Unit) {
    // When neither override is given, content renders directly without the constraints box.
    if (widthDp == null && fontScale == null) {
        content()
        return
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val baseDensity = LocalDensity.current
        // Scale the density so the available width spans exactly widthDp.
        val density =
            if (widthDp != null && widthDp >= 240) {
                // For example, 1080 px of available width with widthDp 360 gives a density of 3.0,
                // so 360 dp fills the width. Widths under 240 keep the device density.
                constraints.maxWidth.toFloat() / widthDp.toFloat()
            } else {
                baseDensity.density
            }
        // A null fontScale keeps the inherited font scale.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density,
                fontScale ?: baseDensity.fontScale,
            ),
        ) {
            // At 1000 dp or wider, content is capped at 900 dp tall and pinned top-start. Narrower
            // widths render without that cap.
            if (widthDp != null && widthDp >= 1000) {
                Box(
                    Modifier.fillMaxWidth().heightIn(max = 900.dp),
                    contentAlignment = Alignment.TopStart,
                ) { content() }
            } else {
                content()
            }
        }
    }
}
