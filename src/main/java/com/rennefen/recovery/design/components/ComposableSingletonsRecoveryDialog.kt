package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Smaller 19dp close icon tinted onSurfaceVariant.
 */
internal val `lambda-708545417`: @Composable (() -> Unit) = {
            RecoveryIconView(
            RecoveryIcon.Close, Modifier.size(19.dp),
            MaterialTheme.colorScheme.onSurfaceVariant,
        )
        }
/**
 * Larger 21dp close icon with no color argument.
 */
internal val `lambda-1050448049`: @Composable (() -> Unit) = {
            RecoveryIconView(RecoveryIcon.Close, Modifier.size(21.dp))
        }
