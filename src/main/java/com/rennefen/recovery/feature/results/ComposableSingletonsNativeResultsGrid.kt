/*
 * Supplies the fixed label and icon content for the native results grid as lambdas, each built
 * once with the object and reused at every call site. The two labels need a RowScope for Row-based
 * slots such as buttons. clearSelectionIcon has no receiver, so it fits a plain icon slot.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView

internal object ComposableSingletonsNativeResultsGrid {
    val retryLoadLabel: @Composable (RowScope.() -> Unit) = {
                        Text("载入未完成，点击重试")
                    }
    /**
     * The Spacer puts a 4.dp gap between the 19.dp icon and the text, because the RowScope only
     * places children next to each other.
     */
    val sortLabel: @Composable (RowScope.() -> Unit) = {
                                    RecoveryIconView(RecoveryIcon.Sort, Modifier.size(19.dp))
                                    Spacer(Modifier.width(4.dp))
                                    Text("排序", fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
                                    }
    /**
     * The tint reads MaterialTheme.colorScheme.onSurfaceVariant when it is composed, so it follows
     * whichever theme encloses the call site.
     */
    val clearSelectionIcon: @Composable (() -> Unit) = {
                    RecoveryIconView(RecoveryIcon.Close, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                    }
}
