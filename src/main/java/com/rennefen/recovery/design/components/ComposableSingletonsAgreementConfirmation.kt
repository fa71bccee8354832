package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Row-scoped label for the accept action. The 21sp line height over 14sp text is a 1.5 ratio, and
 * the decline label uses the same pair.
 */
internal val `lambda-685831293`: @Composable (RowScope.() -> Unit) = {
            Text(
                "同意并继续",
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp
            )
        }
/**
 * Takes onSurfaceVariant from the active color scheme instead of a fixed color, and drops
 * SemiBold.
 */
internal val `lambda-1868563294`: @Composable (RowScope.() -> Unit) = {
            Text(
                "暂不同意",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                lineHeight = 21.sp
            )
        }
