/*
 * Collects the fixed icons and labels used by the image results screen and its preview, each
 * stored as a lambda created once with the object and shared wherever it is passed. Lambdas with a
 * RowScope receiver fill Row slots such as button content, and those with no receiver fit plain
 * slots such as icon buttons. Five entries repeat the same literal ARGB colour, so changing that
 * colour means editing each of them.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.design.components.SourceIllustration

internal object ComposableSingletonsImageResultsScreen {
    /**
     * With no receiver it fits a plain slot, and with no tint argument the 23.dp icon takes
     * whatever colour RecoveryIconView uses when none is given.
     */
    val supportIcon: @Composable (() -> Unit) = {
                                RecoveryIconView(RecoveryIcon.Headset, Modifier.size(23.dp))
                                }
    /**
     * The illustration is drawn with support = false, so it shows the folder of photos. It is centred
     * at 130.dp through the ColumnScope align modifier, while the text keeps the column's own
     * alignment.
     */
    val emptyResultsIntro: @Composable (ColumnScope.() -> Unit) = {
                    SourceIllustration(support = false, Modifier.align(Alignment.CenterHorizontally).size(130.dp))
                    Text(
                        text = "查找仍可读取的照片和视频",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 29.sp,
                    )
                    Caption("不访问其他应用内部私有数据，不保证找回已删除的原文件。")
                }
    /**
     * Like lastResultsLabel below, this needs a RowScope, so it can only go in Row-based slots
     * such as button content.
     */
    val scanPhoneStorageLabel: @Composable (RowScope.() -> Unit) = {
                        Text("扫描手机存储")
                    }
    val lastResultsLabel: @Composable (RowScope.() -> Unit) = {
                            Text("查看上次结果")
                        }
    val closeIcon: @Composable (() -> Unit) = {
                        RecoveryIconView(RecoveryIcon.Close, Modifier.size(24.dp), tint = Color.White)
                        }
    /**
     * Color.White is passed by position as the third argument, while closeIcon passes it by name
     * as tint. If RecoveryIconView's parameter order changes, this call changes meaning and
     * closeIcon does not.
     */
    val zoomIcon: @Composable (() -> Unit) = {
                                RecoveryIconView(RecoveryIcon.Zoom, Modifier.size(24.dp), Color.White)
                                }
    /**
     * At 11.sp it is smaller than the other labels, and it uses the same colour literal as the
     * navigation labels, the info icon and the member label.
     */
    val previewRulesLabel: @Composable (RowScope.() -> Unit) = {
                        Text("预览规则", color = Color(0xFFE6AC88), fontSize = 11.sp)
                    }
    /**
     * The RowScope receiver places the icon and the text side by side in the caller's Row. No
     * Spacer is added, so any gap between them comes from that Row's arrangement.
     */
    val playVideoLabel: @Composable (RowScope.() -> Unit) = {
                                    RecoveryIconView(RecoveryIcon.Play, Modifier.size(20.dp), Color.White)
                                    Text("播放视频", color = Color.White)
                                    }
    /**
     * previousItemLabel and nextItemLabel differ only in their text, so any style change has to be
     * made in both.
     */
    val previousItemLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                text = "上一项",
                color = Color(0xFFE6AC88),
                            )
            }
    val nextItemLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                text = "下一项",
                color = Color(0xFFE6AC88),
                            )
            }
    /**
     * Unlike the labels it has no receiver, so it can fill a plain icon slot.
     */
    val infoIcon: @Composable (() -> Unit) = {
                    RecoveryIconView(RecoveryIcon.Info, Modifier.size(24.dp), tint = Color(0xFFE6AC88))
                    }
    val memberPreviewLabel: @Composable (RowScope.() -> Unit) = {
                            Text("开通会员，查看完整预览", color = Color(0xFFE6AC88))
                        }
    val saveOriginalLabel: @Composable (RowScope.() -> Unit) = {
                                Text("保存原文件到所选位置")
                            }
    val deepCheckLabel: @Composable (RowScope.() -> Unit) = {
                            Text("深入检查此文件")
                            }
    val thumbnailCacheLabel: @Composable (RowScope.() -> Unit) = {
                        Text("检查旧版缩略图缓存")
                    }
}
