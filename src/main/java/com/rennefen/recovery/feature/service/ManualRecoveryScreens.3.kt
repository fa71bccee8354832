package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.RecoveryItem
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.CompanyFoot
import com.rennefen.recovery.design.components.HeroSurface
import com.rennefen.recovery.design.components.IosServiceRow
import com.rennefen.recovery.design.components.IosServiceSection
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.SettingsGroup

// Page content of the manual service home screen.
@Composable
fun ColumnScope.ManualServiceHomeContent(go: (AppRoute) -> Unit) {
    HeroSurface(padding = PaddingValues(16.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Width is divided by the font scale, so large text counts as less room: 400dp at
            // fontScale 2.0 counts as 200dp, under 300dp, and only the icon is drawn, without the
            // headline text.
            val veryNarrow = maxWidth / LocalDensity.current.fontScale < 300.dp
            // This branch has no text, so the years-of-service headline never appears at very
            // narrow scaled widths.
            if (veryNarrow) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    RecoveryIcon(RecoveryIcon.Headset, tint = MaterialTheme.colorScheme.primary, size = 28.dp)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
                        RecoveryIcon(RecoveryIcon.Headset, tint = MaterialTheme.colorScheme.primary, size = 30.dp)
                    }
                    Spacer(Modifier.size(12.dp))
                    Text("28 年+ 数据恢复服务经验", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "提供照片、视频、微信数据及文档恢复协助，根据设备与备份情况评估处理方案。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(14.dp))
        // Each tap builds a new ManualRequest route with default arguments.
        PrimaryActionButton("开始恢复", { go(AppRoute.ManualRequest()) }, Modifier.fillMaxWidth())
        Text(
            "服务需要自备电脑，恢复结果取决于数据状态及可用备份。",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
    }

    // The "all items" action opens the same request route as the hero button, with no item
    // preselected.
    IosServiceSection("恢复项目", "全部项目", { go(AppRoute.ManualRequest()) }) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Narrow widths (scaled by font size) get one card per row, otherwise two.
            val singleColumn = maxWidth / LocalDensity.current.fontScale < 320.dp
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (singleColumn) {
                    RecoveryItem.entries.forEach { item ->
                        ServiceItemCard(item, Modifier.fillMaxWidth(), go)
                    }
                } else {
                    // The entries are paired in order. With an odd count, the last row holds one
                    // card, and its weight(1f) makes it span the full row width.
                    RecoveryItem.entries.chunked(2).forEach { row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The row's IntrinsicSize.Min height and each card's fillMaxHeight
                            // give both cards in a row the height of the taller one, so cards with
                            // uneven text stay level.
                            row.forEach { item ->
                                ServiceItemCard(
                                    item,
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight(),
                                    go,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    IosServiceSection("恢复前先排查") {
        SettingsGroup {
            // Only the first row sets showDivider, since the second row is the last in this group.
            IosServiceRow(
                "恢复排查指引",
                { go(AppRoute.RecoveryScenes) },
                "检查最近删除、iCloud、微信及已有备份",
                RecoveryIcon.Book,
                showDivider = true,
            )
            IosServiceRow(
                "我的排查记录",
                { go(AppRoute.RecoveryPlans) },
                "继续已保存的恢复排查步骤",
                RecoveryIcon.History,
            )
        }
    }

    IosServiceSection("服务流程") {
        RecoveryFlowPreviewCard()
    }

    IosServiceSection("辅助工具") {
        SettingsGroup {
            IosServiceRow(
                "本机照片与视频工具",
                { go(AppRoute.Services) },
                "照片压缩、格式转换、视频取帧与原文件导出",
                RecoveryIcon.Settings,
            )
        }
        Caption("本机工具免费使用，处理你主动选择的已有文件。")
    }

    Caption(
        "本 App 不扫描 iPhone 已删除区域，无法直接读取其他应用的私有聊天数据。能否恢复取决于原内容、设备及备份情况。",
    )
    CompanyFoot()
}
