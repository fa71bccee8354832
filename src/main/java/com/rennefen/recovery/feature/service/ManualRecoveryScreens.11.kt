package com.rennefen.recovery.feature.service

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.MembershipState

// Plan option card: the card is only clickable when the plan's offer is ready,
// and the selected plan (matched by name) is drawn highlighted with a border.
@Composable
private fun ServicePlanOption(
    plan: MemberPlan,
    selected: String,
    state: MembershipState,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // If several offers share this plan, only the first is used.
    val offer = state.offers.firstOrNull { it.plan == plan }
    // No matching offer, or one that isn't ready, leaves the card disabled, so clicks are ignored.
    val enabled = offer?.ready == true
    val shape = RoundedCornerShape(18.dp)
    val container = if (selected == plan.name) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surface
    }
    // Unselected cards draw no border.
    val border = if (selected == plan.name) {
        BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
    } else {
        null
    }
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        color = container,
        border = border
    ) {
        // The offer is passed on even when null, for a plan without one.
        ServicePlanOptionContent(offer, state)
    }
}
