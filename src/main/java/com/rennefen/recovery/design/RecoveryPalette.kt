package com.rennefen.recovery.design

import androidx.compose.ui.graphics.Color

/**
 * Data class, so palettes compare by value and copy() replaces individual colors.
 */
data class RecoveryPalette(
    val dark: Boolean,
    val heroStart: Color,
    val heroEnd: Color,
    val memberAccent: Color,
    val memberLine: Color,
    val memberSoft: Color,
    val memberTop: Color,
    val warning: Color,
    val warningSurface: Color,
    val success: Color,
    val successSurface: Color
)
