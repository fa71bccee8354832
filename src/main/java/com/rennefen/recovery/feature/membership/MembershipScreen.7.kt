package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView

// Content of a single plan option: a selection marker, the plan name and
// summary, and the price. On narrow widths the price moves below the summary.
@Composable
private fun BoxWithConstraintsScope.planOptionContent(
    selected: Boolean,
    plan: MemberPlan,
    offer: MemberOffer?,
    offerEnabled: Boolean,
    animation: State<Float>,
) {
    // Width is divided by the font scale so large text switches to the stacked layout sooner. At
    // fontScale 1.5, a 390dp width counts as 260dp and is narrow.
    val narrow = maxWidth / LocalDensity.current.fontScale < 270.dp
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .background(
                    if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                    CircleShape,
                )
                .border(
                    1.2.dp,
                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            RecoveryIconView(
                RecoveryIcon.Check,
                Modifier
                    .size(15.dp)
                    .graphicsLayer {
                        // Reading the animation inside graphicsLayer means progress changes redraw
                        // only this layer, not the composable.
                        alpha = animation.value
                        // This maps progress 0..1 to a scale of 0.7..1.0, so 0.5 gives 0.85 and
                        // the check mark never shrinks to nothing.
                        scaleX = animation.value * 0.3f + 0.7f
                        scaleY = scaleX
                    },
                MaterialTheme.colorScheme.onPrimary,
            )
        }
        // The weight gives this column all leftover width, which keeps the side price against the
        // end edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val title = if (!offerEnabled || offer == null) {
                label(plan)
            } else {
                // The offer name is used only when offers are enabled and the name is non-blank. A
                // null or blank name falls back to the plan label.
                offer.name?.takeUnless { it.isBlank() } ?: label(plan)
            }
            Text(
                text = title,
                fontSize = 16.sp,
                lineHeight = 23.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = if (plan == MemberPlan.Annual) "有效期 12 个月" else "长期有效",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                lineHeight = 16.sp,
            )
            // Exactly one PlanPrice is shown: below the summary when narrow, otherwise beside it.
            if (narrow) {
                PlanPrice(
                    plan,
                    offer,
                    MaterialTheme.colorScheme.primary,
                    false,
                    offerEnabled,
                )
            }
        }
        if (!narrow) {
            PlanPrice(
                plan,
                offer,
                MaterialTheme.colorScheme.primary,
                true,
                offerEnabled,
            )
        }
    }
}
