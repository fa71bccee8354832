package com.dranotia.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

// Blends the accent toward white or black until it reaches 4.5:1 contrast on both background and surface.
val PwChatAppearance.actionText: Color
    get() {
        val accentColor = accent.copy(alpha = 1f)
        val directTextColor = if (background.luminance() < 0.5f) Color.White else Color.Black
        for (step in 0..100) {
            val candidate = lerp(accentColor, directTextColor, step / 100f)
            if (contrast(candidate, background) >= 4.5f && contrast(candidate, surface) >= 4.5f) {
                return candidate
            }
        }
        return directTextColor
    }

private fun contrast(first: Color, second: Color): Float {
    val firstLuminance = first.luminance()
    val secondLuminance = second.luminance()
    val brightest = maxOf(firstLuminance, secondLuminance)
    val darkest = minOf(firstLuminance, secondLuminance)
    return (brightest + 0.05f) / (darkest + 0.05f)
}
