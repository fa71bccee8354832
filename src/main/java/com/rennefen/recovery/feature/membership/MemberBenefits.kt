/*
 * Renders two membership screen blocks: a hero card showing the member's plan and validity, and a
 * grid of benefit tiles. Both take localExport, which switches the wording and the benefit set
 * between export features and assisted recovery. The hero card keeps a ready flag that its
 * visibility modifier updates and feeds into the member motion shared by the light effect and the
 * emblem. Tiles are laid out two per row through AdaptivePair, and the private BenefitTile fills
 * each slot.
 */
package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.design.RecoveryColors
import com.rennefen.recovery.design.components.AdaptivePair
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView

/** 会员首页英雄卡：标识 + 会员身份 + 有效状态 + 克制光效。 */
@Composable
fun MemberHero(active: MemberEntitlement.Active?, localExport: Boolean = true) {
    // Starts true so motion is on at first composition; after that, memberVisibility overwrites it
    // with whatever value it reports.
    var ready by remember { mutableStateOf(true) }
    // The same motion value drives both memberLight on the row and MemberEmblem, so the two
    // effects stay in step.
    val motion = rememberMemberMotion(ready)
    Surface(
        modifier = Modifier.fillMaxWidth().memberVisibility { ready = it },
        shape = RoundedCornerShape(18.dp),
        color = RecoveryColors.action,
        contentColor = Color.White,
    ) {
        Row(
            modifier = Modifier.memberLight(motion, ornament = true).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MemberEmblem(motion, Modifier.size(44.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    when {
                        active != null && active.plan == MemberPlan.Annual -> "包年会员"
                        active != null -> "终身会员"
                        else -> "照片视频恢复会员"
                    },
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 27.sp,
                )
                // An active entitlement always shows its validityLabel; only without one does
                // localExport pick the tagline.
                Text(
                    active?.validityLabel ?: if (localExport) "无水印看照片，完整播放视频" else "人工评估，恢复协助",
                    fontSize = 11.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/** 福利小块：2 列短句。 */
@Composable
fun MemberBenefitTiles(localExport: Boolean = true) {
    val benefits = if (localExport) {
        listOf(
            RecoveryIcon.Photo to "无水印看照片",
            RecoveryIcon.Download to "原文件导出",
            RecoveryIcon.Video to "完整视频预览",
            RecoveryIcon.Headset to "专属人工客服",
        )
    } else {
        listOf(RecoveryIcon.Search to "人工评估", RecoveryIcon.Headset to "恢复协助")
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // chunked(2) yields full pairs only because both lists have an even count (4 gives two
        // rows, 2 gives one); an odd count would leave a final chunk of one, and pair[1] would
        // throw IndexOutOfBoundsException.
        benefits.chunked(2).forEach { pair ->
            AdaptivePair(
                primary = { BenefitTile(pair[0].first, pair[0].second, it) },
                secondary = { BenefitTile(pair[1].first, pair[1].second, it) },
            )
        }
    }
}

@Composable
private fun BenefitTile(icon: RecoveryIcon, label: String, modifier: Modifier) {
    // The modifier comes from AdaptivePair; background is applied before padding so the rounded
    // fill covers the padded area, and heightIn keeps each tile at least 44dp tall.
    Row(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .heightIn(min = 44.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RecoveryIconView(icon, Modifier.size(19.dp), MaterialTheme.colorScheme.primary)
        // weight(1f) gives the label the width left after the icon, so long text wraps inside the
        // tile.
        Text(
            label,
            Modifier.weight(1f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 19.sp,
        )
    }
}
