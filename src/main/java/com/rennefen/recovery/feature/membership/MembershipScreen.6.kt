package com.rennefen.recovery.feature.membership

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.MembershipState
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.pay_alipay_official
import com.rennefen.recovery.resources.pay_wechat_official
import org.jetbrains.compose.resources.painterResource

@Composable
private fun PlanOption(
    plan: MemberPlan,
    selected: Boolean,
    state: MembershipState,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    backendPresentation: Boolean = false,
    onClick: () -> Unit,
) {
    // The compact variant takes over fully, so none of the animation or offer lookup below runs
    // for it.
    if (backendPresentation) {
        CompactPlanOption(plan, selected, state, modifier, enabled, onClick)
        return
    }
    // Null when the state has no offer for this plan; the first match wins if several exist.
    val offer = state.offers.firstOrNull { it.plan == plan }
    val motionAllowed = memberMotionAllowed()
    // The same interaction source feeds both the press modifier and selectable. With the
    // selectable's indication set to null, press feedback comes only from memberPressModifier.
    val interactionSource = remember { MutableInteractionSource() }
    // When motion is not allowed, snap() jumps straight to the target colour instead of fading
    // over 180 ms.
    val background by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        animationSpec = if (motionAllowed) tween(180) else snap(),
        label = "套餐背景",
    )
    val border by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        animationSpec = if (motionAllowed) tween(180) else snap(),
        label = "套餐描边",
    )
    // Kept as a State rather than a delegated value, so it is handed to planOptionContent without
    // being read here.
    val checkProgress = animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = if (motionAllowed) tween(160) else snap(),
        label = "套餐勾选",
    )
    Surface(
        modifier = modifier.then(memberPressModifier(interactionSource, motionAllowed)),
        shape = RoundedCornerShape(18.dp),
        color = background,
        border = BorderStroke(1.5f.dp, border),
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .selectable(
                    selected = selected,
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = onClick,
                )
                .heightIn(min = 76.dp)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
          // Passes this BoxWithConstraints scope on so the content can size itself to the
          // available width.
          planOptionContent(selected, plan, offer, backendPresentation, checkProgress, this)
        }
    }
}

@Composable
fun PaymentBrandIcon(method: PaymentMethod, modifier: Modifier = Modifier.size(27.dp)) {
    Box(
        modifier = modifier.background(Color.White, RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Any method other than Wechat shows the Alipay artwork. Only the Wechat icon gets a 1 dp
        // inset.
        Image(
            painter = painterResource(if (method == PaymentMethod.Wechat) Res.drawable.pay_wechat_official else Res.drawable.pay_alipay_official),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .padding(if (method == PaymentMethod.Wechat) 1.dp else 0.dp)
                .clip(RoundedCornerShape(7.dp)),
            contentScale = ContentScale.Fit,
        )
    }
}
