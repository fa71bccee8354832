/*
 * Renders a tappable membership card whose title, subtitle and action text are chosen from the
 * member entitlement, sign-in state and local-export flag. The card's visibility, reported by the
 * memberVisibility modifier, is kept in local state and drives the member motion, which in turn
 * feeds the press modifier, the light effect and the emblem. The layout switches between a wide
 * form with emblem and pill button and a compact form with the action under the text.
 */
package com.rennefen.recovery.feature.my

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.design.RecoveryColors
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.feature.membership.MemberEmblem
import com.rennefen.recovery.feature.membership.memberLight
import com.rennefen.recovery.feature.membership.memberPressModifier
import com.rennefen.recovery.feature.membership.memberVisibility
import com.rennefen.recovery.feature.membership.rememberMemberMotion

@Composable
fun MembershipPanel(
    entitlement: MemberEntitlement,
    signedIn: Boolean,
    localExport: Boolean = true,
    onOpen: () -> Unit
) {
    val active = entitlement as? MemberEntitlement.Active
    // Unknown only counts when signed in; a signed-out Unknown falls through to the default texts.
    val unknown = signedIn && entitlement is MemberEntitlement.Unknown
    val expired = entitlement is MemberEntitlement.Expired
    val title = when {
        // Any active plan other than Annual gets the lifetime title.
        active != null -> if (active.plan == MemberPlan.Annual) "包年会员" else "终身会员"
        unknown -> "会员状态待确认"
        expired -> "会员已到期"
        else -> "照片视频恢复会员"
    }
    val subtitle = when {
        // Lifetime shows a fixed line; every other active plan shows its validityLabel instead.
        active != null && active.plan == MemberPlan.Lifetime -> "会员权益已生效"
        active != null -> active.validityLabel
        unknown -> "查询当前账号的会员权益"
        expired -> "重新开通，继续使用会员权益"
        localExport -> "原文件导出 · 完整预览"
        else -> "人工评估 · 恢复协助"
    }
    // Order matters: !localExport is tested before expired, so an expired entitlement with
    // localExport false gets the service label, not the renew label.
    val actionLabel = when {
        active != null -> "查看权益"
        unknown -> "查询权益"
        !localExport -> "查看服务"
        expired -> "重新开通"
        else -> "开通会员"
    }
    // Starts true and is updated by the memberVisibility callback below, so the motion is
    // recomputed whenever the card's visibility changes.
    var visible by remember { mutableStateOf(true) }
    val motion = rememberMemberMotion(visible)
    // One interaction source is shared by the Surface and the press modifier, so the press
    // handling reacts to the same clicks the Surface receives.
    val source = remember { MutableInteractionSource() }
    val interactive = memberPressModifier(
        interaction = source,
        enabled = motion.enabled
    )

    // The whole card is the click target; onOpen fires for every state, and only the action label
    // differs.
    Surface(
        onClick = onOpen,
        modifier = interactive.memberVisibility { visible = it },
        shape = RoundedCornerShape(18.dp),
        color = RecoveryColors.action,
        contentColor = Color.White,
        shadowElevation = 0.dp,
        interactionSource = source
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .memberLight(motion, true)
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            // Narrow layouts (after undoing font scaling) drop the emblem and move the action under the text
            val compact = maxWidth / LocalDensity.current.fontScale < 230.dp
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (!compact) MemberEmblem(motion, Modifier.size(38.dp))
                // Weight 1 lets the text column take all width left after the emblem and the pill.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
                    Text(subtitle, color = Color.White, fontSize = 11.sp, lineHeight = 18.sp)
                    // In compact mode the action sits under the subtitle as plain white text with
                    // an arrow icon.
                    if (compact) {
                        Row(
                            Modifier.padding(top = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(7.dp)
                        ) {
                            Text(actionLabel, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
                            RecoveryIconView(RecoveryIcon.Arrow, Modifier.size(17.dp), Color.White)
                        }
                    }
                }
                // In wide mode the action is a white pill with action-colored text and a chevron,
                // placed after the text column.
                if (!compact) {
                    Row(
                        Modifier
                            .background(Color.White, RoundedCornerShape(10.dp))
                            .padding(horizontal = 11.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(actionLabel, color = RecoveryColors.action, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
                        RecoveryIconView(RecoveryIcon.Chevron, Modifier.size(13.dp), RecoveryColors.action)
                    }
                }
            }
        }
    }
}
