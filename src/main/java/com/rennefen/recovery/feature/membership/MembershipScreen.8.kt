package com.rennefen.recovery.feature.membership

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.MembershipState

// Compact card for one membership plan; its colours follow the selection state.
@Composable private fun CompactPlanOption(
    plan: MemberPlan,
    selected: Boolean,
    state: MembershipState,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // With no offer for this plan the card shows the placeholder price and an empty struck-through
    // label. If several offers match, only the first is used.
    val offer = state.offers.firstOrNull { it.plan == plan }
    val motionAllowed = memberMotionAllowed()
    // When motion is not allowed, snap() switches the colour at once instead of the 180 ms fade.
    val containerColor by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        animationSpec = if (motionAllowed) tween(180) else snap(),
        label = "套餐背景"
    )
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = containerColor,
        border = BorderStroke(
            width = if (selected) 1.5.dp else 1.dp,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        // selectable comes before padding, so the padded area also takes clicks. enabled = false
        // blocks selection but keeps the selected styling.
        Column(
            modifier = Modifier
                .selectable(selected = selected, enabled = enabled, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
           Text(text = plan.displayName, textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold
            )
           Text(text = offer?.priceLabel ?: "读取中", style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center,
                fontWeight = FontWeight.SemiBold)
           // maxLines = 1 keeps the struck-through original price on a single line.
           Text(text = offer?.originalLabel ?: "", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                textDecoration = TextDecoration.LineThrough, maxLines = 1)
        }
    }
}
