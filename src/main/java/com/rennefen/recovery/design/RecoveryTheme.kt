/*
 * Chooses light or dark from the Appearance setting and supplies two matching colour sets for that
 * mode: the app's own palette through LocalRecoveryPalette and a Material 3 colour scheme through
 * MaterialTheme. Content composed inside can read either one and gets the same mode from both.
 */
package com.rennefen.recovery.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.rennefen.recovery.app.Appearance

/**
 * Light Material colours: primary and surfaceTint take RecoveryColors.action, while inversePrimary
 * takes RecoveryColors.mediaAction, the colour the dark scheme uses as primary.
 */
private val LightScheme = lightColorScheme(
    primary = RecoveryColors.action,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFF8E9DE),
    onPrimaryContainer = Color(0xFF5A2716),
    inversePrimary = RecoveryColors.mediaAction,
    secondary = Color(0xFF7A5A4B),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFF3E3D8),
    onSecondaryContainer = Color(0xFF2E1B12),
    tertiary = Color(0xFF5F6237),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFE5E7B1),
    onTertiaryContainer = Color(0xFF1C1D00),
    background = Color(0xFFFAF6F1),
    onBackground = Color(0xFF2B211C),
    surface = Color.White,
    onSurface = Color(0xFF2B211C),
    surfaceVariant = Color(0xFFF1E7DF),
    onSurfaceVariant = Color(0xFF6E5F57),
    surfaceTint = RecoveryColors.action,
    inverseSurface = Color(0xFF3A2F29),
    inverseOnSurface = Color(0xFFFAEEE7),
    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
    outline = Color(0xFF9C8B81),
    outlineVariant = Color(0xFFE3D6CC),
    scrim = Color.Black,
    surfaceBright = Color.White,
    surfaceContainer = Color(0xFFF7F0EA),
    surfaceContainerHigh = Color(0xFFF3EAE3),
    surfaceContainerHighest = Color(0xFFEEE3DB),
    surfaceContainerLow = Color(0xFFFDF9F5),
    surfaceContainerLowest = Color.White,
    surfaceDim = Color(0xFFE8DDD5),
)

/**
 * Dark counterpart with the two RecoveryColors roles swapped: mediaAction is primary and
 * surfaceTint, action is inversePrimary, so the inverse primary in either mode is the other mode's
 * primary.
 */
private val DarkScheme = darkColorScheme(
    primary = RecoveryColors.mediaAction,
    onPrimary = Color(0xFF4A1E0C),
    primaryContainer = Color(0xFF6E3420),
    onPrimaryContainer = Color(0xFFFFDBCB),
    inversePrimary = RecoveryColors.action,
    secondary = Color(0xFFE2C0AF),
    onSecondary = Color(0xFF41291E),
    secondaryContainer = Color(0xFF5A3F33),
    onSecondaryContainer = Color(0xFFFFDBCB),
    tertiary = Color(0xFFC8CA96),
    onTertiary = Color(0xFF31330C),
    tertiaryContainer = Color(0xFF474A21),
    onTertiaryContainer = Color(0xFFE5E7B1),
    background = Color(0xFF291E19),
    onBackground = Color(0xFFEDE0D8),
    surface = Color(0xFF362A23),
    onSurface = Color(0xFFEDE0D8),
    surfaceVariant = Color(0xFF4A3C33),
    onSurfaceVariant = Color(0xFFCDBEB4),
    surfaceTint = RecoveryColors.mediaAction,
    inverseSurface = Color(0xFFEDE0D8),
    inverseOnSurface = Color(0xFF362A23),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF9F8D82),
    outlineVariant = Color(0xFF54453C),
    scrim = Color.Black,
    surfaceBright = Color(0xFF4A3B33),
    surfaceContainer = Color(0xFF352821),
    surfaceContainerHigh = Color(0xFF3F3129),
    surfaceContainerHighest = Color(0xFF4A3B33),
    surfaceContainerLow = Color(0xFF30241E),
    surfaceContainerLowest = Color(0xFF221813),
    surfaceDim = Color(0xFF291E19),
)

/**
 * System follows the device setting; Light and Dark ignore it. The palette and the Material colour
 * scheme always switch together.
 */
@Composable
fun RecoveryTheme(appearance: Appearance, content: @Composable () -> Unit) {
    // An exhaustive when, so a new Appearance constant must be mapped here before the code
    // compiles.
    val dark = when (appearance) {
        Appearance.Dark -> true
        Appearance.Light -> false
        Appearance.System -> isSystemInDarkTheme()
    }
    // The palette is provided outside MaterialTheme, so both the palette and the colour scheme are
    // in place for everything composed in content.
    CompositionLocalProvider(LocalRecoveryPalette provides if (dark) DarkRecoveryPalette else LightRecoveryPalette) {
        // Typography() is Material's default type scale; only the colours are customised here.
        MaterialTheme(
            colorScheme = if (dark) DarkScheme else LightScheme,
            typography = Typography(),
            content = content,
        )
    }
}
