/*
 * Fixed ARGB brand colors in three groups (action, illustration and media), which the light and
 * dark recovery palettes reference directly.
 */
package com.rennefen.recovery.design

import androidx.compose.ui.graphics.Color

object RecoveryColors {
    val action = Color(0xFFB45B3C)
    val actionPressed = Color(0xFF90432B)

    val illustrationLight = Color(0xFFE6BB98)
    val illustrationMid = Color(0xFFD3946D)
    val illustrationDark = Color(0xFFAE6142)

    /**
     * The media group pairs a near-black background with light foreground tones.
     */
    val mediaBackground = Color(0xFF171717)
    val mediaPrimary = Color(0xFFF5F5F5)
    val mediaSurface = Color(0xFF252525)
    val mediaSecondary = Color(0xFFCCCCCC)
    val mediaAction = Color(0xFFE6AC88)
}
