package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.design.components.Caption

@Composable
private fun PlanPrice(
    plan: MemberPlan,
    offer: MemberOffer?,
    gold: Color,
    alignRight: Boolean,
    showOriginalPrice: Boolean = false,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = if (alignRight) Alignment.End else Alignment.Start,
    ) {
        // Without an offer, a placeholder is shown at a smaller size. With showOriginalPrice, the
        // price carries an "amount paid" prefix.
        Text(
            text = offer?.let { if (showOriginalPrice) "实付 ${it.price}" else it.price } ?: "暂未获取价格",
            color = gold,
            fontSize = if (offer != null) 20.sp else 12.sp,
            lineHeight = if (offer != null) 26.sp else 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The struck-through original price appears only when an offer exists, the flag is set and
        // the original price differs from the price, so equal prices never show a redundant line.
        if (offer != null && showOriginalPrice && offer.originalPrice != null && offer.originalPrice != offer.price) {
            Text(
                text = "原价 ${offer.originalPrice}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                textDecoration = TextDecoration.LineThrough,
            )
        }
        // The offer's own billing explanation wins. Otherwise Annual shows 12-month validity and
        // every other plan shows one-time payment.
        Text(
            text = offer?.billingExplanation ?: if (plan == MemberPlan.Annual) "有效期 12 个月" else "一次性付费",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Passes the route's origin and plan unchanged into MembershipScreen.
 */
@Composable
fun MemberCheckoutScreen(
    route: AppRoute.MemberCheckout,
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
) {
    MembershipScreen(
        origin = route.origin,
        container = container,
        onNavigate = onNavigate,
        onBack = onBack,
        plan = route.plan,
    )
}

@Composable
private fun DetailLine(
    label: String,
    value: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Caption(label)
        Text(text = value, fontSize = 13.sp, lineHeight = 22.sp)
    }
}
