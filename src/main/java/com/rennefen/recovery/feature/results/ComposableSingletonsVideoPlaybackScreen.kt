/*
 * Gives the video playback screen its fixed close icon and labels as lambdas, each built once with
 * the object and shared by every caller. The close icon fits a plain slot, while the three labels
 * need a RowScope.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView

internal object ComposableSingletonsVideoPlaybackScreen {
    val closeIcon: @Composable (() -> Unit) = {
                                RecoveryIconView(RecoveryIcon.Close, Modifier.size(24.dp), tint = Color.White)
                                }
    /**
     * fullscreenLabel uses the colour literal and exitFullscreenLabel uses white, so the two
     * states differ in colour as well as in text.
     */
    val fullscreenLabel: @Composable (RowScope.() -> Unit) = {
                            Text("全屏", color = Color(0xFFE6AC88))
                        }
    val exitFullscreenLabel: @Composable (RowScope.() -> Unit) = {
                                Text("退出全屏", color = Color.White)
                            }
    val memberPreviewLabel: @Composable (RowScope.() -> Unit) = {
                                        Text("开通会员，完整预览", color = Color(0xFFE6AC88))
                                        }
}
