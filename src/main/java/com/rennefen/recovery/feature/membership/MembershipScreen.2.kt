package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.design.RecoveryColors
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView

/**
 * Any plan other than Annual gets the second label.
 */
private fun MemberPlan.label() = if (this == MemberPlan.Annual) "包年会员" else "终身会员"

@Composable
private fun MemberAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    arrow: Boolean = false,
    shimmer: Boolean = false,
) {
    // Shimmer runs only while the button can be tapped; motion.enabled also gates the press effect
    // below.
    val motion = rememberMemberMotion(shimmer && enabled && !loading)
    // The Button and the press modifier share this source, so the press effect follows the
    // Button's own presses.
    val source = remember { MutableInteractionSource() }
    // The clip comes before memberLight so the light is cut to the same 14.dp corners as the
    // Button shape.
    val buttonModifier = modifier
        .heightIn(min = 52.dp)
        .then(memberPressModifier(source, motion.enabled))
        .clip(RoundedCornerShape(14.dp))
        .memberLight(motion = motion, enterOnly = true)
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 13.dp),
        interactionSource = source,
        colors = ButtonDefaults.buttonColors(
            containerColor = RecoveryColors.action,
            contentColor = Color.White,
            disabledContainerColor = MaterialTheme.colorScheme.outlineVariant,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        modifier = buttonModifier,
    ) {
        // The spinner sits beside the label, so the text stays visible while loading.
        if (loading) {
            CircularProgressIndicator(
                color = Color.White,
                strokeWidth = 2.dp,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        if (arrow) {
            Spacer(Modifier.width(13.dp))
            RecoveryIconView(RecoveryIcon.Arrow, Modifier.size(21.dp), Color.White)
        }
    }
}
