package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.design.components.ChoiceIndicator

/**
 * The whole card acts as one radio option. When enabled is false, clicks are ignored while the
 * selection state still shows.
 */
@Composable
fun CompactPlanOptionContent(
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    plan: MemberPlan,
    offer: MemberOffer?,
) {
    // Same rows and reserved minimum heights for every plan, whether or not an offer is loaded.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = offer?.name?.takeIf { it.isNotBlank() } ?: plan.label(),
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
            ChoiceIndicator(selected = selected, modifier = Modifier.size(20.dp))
        }

        // A 32dp minimum keeps this row the same height whether it shows the large price or the
        // smaller placeholder text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (offer != null) {
                Text(
                    text = "实付",
                    modifier = Modifier.alignByBaseline(),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
                Text(
                    text = offer.price,
                    modifier = Modifier.alignByBaseline(),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 32.sp,
                    softWrap = false,
                    maxLines = 1,
                )
            } else {
                Text(
                    text = "暂未获取价格",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A local copy lets the null check apply to its use below.
            val originalPrice = offer?.originalPrice
            // The struck-through original price shows only when it is present and differs from the
            // actual price. Otherwise the 16dp box stays empty, so the cards still line up.
            if (offer != null && originalPrice != null && originalPrice != offer.price) {
                Text(
                    text = "原价 $originalPrice",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    textDecoration = TextDecoration.LineThrough,
                    lineHeight = 16.sp,
                )
            }
        }

        // Every plan except Annual gets the one-time payment wording.
        Text(
            text = if (plan == MemberPlan.Annual) "有效期 12 个月" else "长期有效 · 一次支付",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
    }
}
