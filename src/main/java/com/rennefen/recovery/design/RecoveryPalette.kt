/*
 * Holds the theme-dependent colors for recovery screens as one value type with a light and a dark
 * instance, and exposes the active one through a Compose composition local. Both instances take
 * their accent and line colors from RecoveryColors and hard-code their surface tints.
 */
package com.rennefen.recovery.design

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The dark flag lets readers branch on the scheme without comparing colors; the warning and
 * success colors each pair with a matching surface color.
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

/**
 * Light values follow the light window background (0xFFFAF6F1); cards sit on white.
 */
val LightRecoveryPalette = RecoveryPalette(
    dark = false,
    heroStart = Color(0xFFFBEFE6),
    heroEnd = Color(0xFFF3D9C6),
    memberAccent = RecoveryColors.action,
    memberLine = RecoveryColors.illustrationLight,
    memberSoft = Color(0xFFFBEFE6),
    memberTop = Color(0xFFF8E1D0),
    warning = Color(0xFF8A5A00),
    warningSurface = Color(0xFFFFF1D6),
    success = Color(0xFF1B6E20),
    successSurface = Color(0xFFE6F4E7),
)

/**
 * Dark values follow the dark window background (0xFF291E19).
 */
val DarkRecoveryPalette = RecoveryPalette(
    dark = true,
    heroStart = Color(0xFF3A2A21),
    heroEnd = Color(0xFF4A3226),
    memberAccent = RecoveryColors.mediaAction,
    memberLine = RecoveryColors.illustrationDark,
    memberSoft = Color(0xFF3A2A21),
    memberTop = Color(0xFF4A3226),
    warning = Color(0xFFFFCF7A),
    warningSurface = Color(0xFF3D2E12),
    success = Color(0xFF8FD694),
    successSurface = Color(0xFF1E3320),
)

/**
 * Reads fall back to the light palette when no provider is present; being static, a changed
 * provided value recomposes the whole provided subtree rather than only the readers.
 */
val LocalRecoveryPalette = staticCompositionLocalOf { LightRecoveryPalette }
