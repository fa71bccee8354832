package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.MembershipState

// Content of a service plan option: the plan name, then either the paid and
// original price or a notice that the price is unavailable.
@Composable
internal fun ServicePlanOptionContent(
    offer: MemberOffer?,
    state: MembershipState,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A missing or blank plan name falls back to the fixed label, so the heading is never
        // empty.
        Text(
            offer?.name?.takeIf { it.isNotBlank() } ?: "服务套餐",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        // With no offer, an empty offers list means prices have not been read yet. A non-empty
        // list without this offer gets the other notice.
        if (offer == null) {
            Text(
                if (state.offers.isEmpty()) "价格暂未读取" else "暂未开放",
                fontSize = 14.sp,
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Both texts align by baseline, so the 12sp label sits on the same text line
                    // as the 25sp price instead of at the top of the taller box.
                    Text(
                        "实付",
                        modifier = Modifier.alignByBaseline(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Text(
                        offer.price,
                        modifier = Modifier.alignByBaseline(),
                        fontSize = 25.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 32.sp,
                    )
                }
                // The original price row appears only when a value exists and differs from the
                // paid price, so an unchanged price is never shown struck through next to itself.
                offer.originalPrice?.takeIf { it != offer.price }?.let { originalPrice ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // Both texts here are 12sp with the same line height, so top alignment
                        // already lines them up without baseline alignment.
                        Text(
                            "原价",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                        Text(
                            originalPrice,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            textDecoration = TextDecoration.LineThrough,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Assigning to a MutableState notifies composables that read it, so they recompose with the new
 * value.
 */
private fun ManualRequestScreenSetList(
    state: androidx.compose.runtime.MutableState<List<String>>,
    value: List<String>,
) {
    state.value = value
}

private fun ManualRequestScreenSetText5(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun ManualRequestScreenSetText8(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun ManualRequestScreenSetText11(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun ManualRequestScreenSetText20(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun RequestSummaryScreenSetDraft(
    state: androidx.compose.runtime.MutableState<com.rennefen.recovery.core.support.ManualRecoveryDraft>,
    value: com.rennefen.recovery.core.support.ManualRecoveryDraft,
) {
    state.value = value
}

private fun RequestSummaryScreenSetText(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun IosServiceMembershipScreenMembership(
    state: androidx.compose.runtime.State<com.rennefen.recovery.core.product.MembershipState>,
): com.rennefen.recovery.core.product.MembershipState = state.value

private fun IosServiceMembershipScreenAccount(
    state: androidx.compose.runtime.State<com.rennefen.recovery.core.product.AccountState>,
): com.rennefen.recovery.core.product.AccountState = state.value

private fun IosServiceMembershipScreenPrivacy(
    state: androidx.compose.runtime.State<com.rennefen.recovery.core.maintenance.PrivacyAuthorizationState>,
): com.rennefen.recovery.core.maintenance.PrivacyAuthorizationState = state.value

private fun IosServiceMembershipScreenSetText5(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun IosServiceMembershipScreenSetText8(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun IosServiceMembershipScreenSetText17(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}
