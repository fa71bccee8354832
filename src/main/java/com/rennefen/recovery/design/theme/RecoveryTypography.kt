package com.rennefen.recovery.design.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles without a colour, so text keeps the content colour of the surface it sits on.
 */
class RecoveryTypography(
    val body: TextStyle,
    val sectionTitle: TextStyle,
)

val recoveryTypography = RecoveryTypography(
    body = TextStyle(fontSize = 14.sp, lineHeight = 22.sp),
    sectionTitle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
)
