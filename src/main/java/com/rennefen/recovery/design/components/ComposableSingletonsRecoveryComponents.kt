package com.rennefen.recovery.design.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.ui_contact_support
import org.jetbrains.compose.resources.stringResource

/**
 * Row-scoped slot that draws nothing.
 */
internal val `lambda-485500996`: @Composable (RowScope.() -> Unit) = { }
/**
 * Back icon at 22dp with no color argument passed.
 */
internal val `lambda-1383138296`: @Composable (() -> Unit) = {
            RecoveryIconView(RecoveryIcon.Back, Modifier.size(22.dp))
        }
/**
 * Resolved through stringResource, so this label follows the resource locale. The other labels
 * here are fixed strings.
 */
internal val `lambda-1379947377`: @Composable (RowScope.() -> Unit) = {
            Text(
                stringResource(Res.string.ui_contact_support),
                fontWeight = FontWeight.SemiBold
            )
        }
