/*
 * Lays out a fixed three-pane screen for wide windows, with a top bar, a left navigation rail, a
 * central slot and a right promotional panel. The caller passes the current route, which decides
 * the highlighted rail entry, and a navigation callback. Every header button and rail entry
 * forwards its target route to that callback, and nothing is changed here. The caller's content is
 * drawn only in the middle pane, between the two fixed-width side panes.
 */
package com.rennefen.recovery.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.app.AppRoute

/**
 * Holds no state of its own. Scroll positions are remembered per pane, and the active highlight is
 * recomputed from route on every recomposition.
 */
@Composable
fun NativeWideShell(
    route: AppRoute,
    onNavigate: (AppRoute) -> Unit,
    content: @Composable () -> Unit,
) {
    // Insets padding is applied after the background, so the background colour still fills the
    // area behind system bars and cutouts while the children stay inside the safe region.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        Arrangement.Top,
        Alignment.Start,
    ) {
        // The header keeps a minimum height of 68dp but can grow if its text wraps or is scaled.
        Surface(color = MaterialTheme.colorScheme.surface) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 68.dp)
                    .padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppBrandMark(size = 44.dp)
                Text("照片视频恢复", fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
                Caption("HarmonyOS · 二合一")
                // The weighted spacer pushes the two text buttons to the trailing edge, however
                // long the title and caption are.
                Spacer(Modifier.weight(1f))
                // Help is reachable only from this button. It has no rail entry, so while route is
                // Help no rail item is highlighted.
                TextButton(onClick = { onNavigate(AppRoute.Help) }) { RecoveryIconView(RecoveryIcon.Info, Modifier.size(16.dp)); Text("帮助") }
                TextButton(onClick = { onNavigate(AppRoute.My) }) { RecoveryIconView(RecoveryIcon.Person, Modifier.size(16.dp)); Text("我的") }
            }
        }
        // weight(1f) gives this row all the height left after the header, which the side panes
        // fill with fillMaxHeight.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The rail has a fixed width of 200dp and scrolls by itself, so a long entry list
            // never pushes the central content down.
            Surface(Modifier.width(200.dp).fillMaxHeight(), color = MaterialTheme.colorScheme.surface) {
                Column(
                    Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each Triple pairs a destination with its icon and label. Order here is
                    // display order, top to bottom.
                    listOf(
                        Triple(AppRoute.Home, RecoveryIcon.Home, "首页"),
                        Triple(AppRoute.DirectoryGuide, RecoveryIcon.Photo, "扫描目录"),
                        Triple(AppRoute.RecoveryHistory, RecoveryIcon.History, "记录"),
                        Triple(AppRoute.Membership(), RecoveryIcon.Privacy, "会员中心"),
                        Triple(AppRoute.My, RecoveryIcon.Person, "我的"),
                    ).forEach { (r, icon, label) ->
                        val active = route == r
                        // An entry is active when route equals its destination under AppRoute's
                        // equality. The Membership entry is compared against an instance built
                        // with no arguments.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .background(
                                    if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                                    RoundedCornerShape(12.dp),
                                )
                                .clickable { onNavigate(r) }
                                .padding(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Active entries get the primary colour on a primaryContainer
                            // background, and all others use onSurfaceVariant on surface.
                            RecoveryIconView(icon, Modifier.size(22.dp), if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(label, fontSize = 14.sp)
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                    Caption("仅扫描获准范围\n源文件保持原样")
                }
            }
            // The centre takes whatever width remains. For example, a 1000dp safe width leaves
            // 1000 − 200 − 250 = 550dp for content.
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                content()
            }
            // The right panel is fixed at 250dp and scrolls by itself. It ignores route, so it
            // shows the same text on every screen.
            Surface(Modifier.width(250.dp).fillMaxHeight(), color = MaterialTheme.colorScheme.surface) {
                Column(
                    modifier = Modifier
                        .padding(all = 24.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    SymbolTile(RecoveryIcon.Privacy)
                    Text(
                        "看清照片，完整播放视频",
                        fontSize = 21.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 31.sp,
                    )
                    Caption("照片无水印，视频不受前 5 秒时长限制。")
                    // The divider separates the heading and summary above from the feature lines
                    // and notes below.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Text("照片无水印", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text("视频完整预览", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Caption("会员不会增加扫描结果，也不会改变系统权限。")
                    Text("快捷操作", fontWeight = FontWeight.SemiBold)
                    Caption("扫描完成后可分别在系统相册播放图片与视频。")
                    // CompanyFoot is the last child and sits at the bottom of this panel's
                    // scrollable column.
                    CompanyFoot()
                }
            }
        }
    }
}
