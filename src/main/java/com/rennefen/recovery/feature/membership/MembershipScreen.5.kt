package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.design.components.AgreementConsentLine
import com.rennefen.recovery.design.components.AgreementLink
import com.rennefen.recovery.design.components.ChoiceIndicator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom block of the membership screen: rule message, agreement line and the main action button.
@Composable
private fun MemberContent(
    active: MemberEntitlement.Active?,
    agreedState: MutableState<Boolean>,
    agreementLinks: List<AgreementLink>,
    paymentSucceeded: Boolean,
    queryResultShown: Boolean,
    canPurchase: Boolean,
    payNow: Boolean,
    contactSupport: Boolean,
    offer: MemberOffer?,
    onNavigate: (AppRoute) -> Unit,
    onContinue: () -> Unit,
    scope: CoroutineScope,
    container: AppContainer,
    accountState: State<AccountState>,
    ruleAccepted: Boolean,
    showRules: Boolean,
    ruleConfirmed: MutableState<Boolean>,
    ruleMessage: MutableState<String?>,
    ruleDialogOpen: MutableState<Boolean>,
    scrollState: ScrollState,
    onPurchase: () -> Unit,
    membershipState: State<MembershipState>,
    submitting: MutableState<Boolean>,
) {
    // These paddings keep the action button above the navigation bar and the on-screen keyboard.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 8.dp),
    ) {
        // The rule message is only shown while the user has no active membership.
        val message = ruleMessage.value?.takeIf { active == null }
        if (message != null) {
            Text(
                message,
                modifier = Modifier.padding(top = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
        }
        // Consent is locked while a payment is processing or a query is running, so it cannot
        // change mid-flow.
        if (active == null) {
            AgreementConsentLine(
                agreedState.value,
                { agreedState.value = it },
                agreementLinks,
                enabled = !membershipState.value.processing && !submitting.value,
            )
            Spacer(Modifier.height(2.dp))
        }
        // The label order mirrors the click branches: active membership first, then payment
        // success, then result query, then sign-in, then purchase.
        val actionText = if (active != null) {
            if (contactSupport) "联系专属客服" else "继续使用"
        } else if (paymentSucceeded) {
            "支付成功"
        } else if (queryResultShown) {
            "查询支付结果"
        } else if (accountState.value.profile == null) {
            "微信登录后开通"
        } else if (canPurchase) {
            if (payNow) {
                "立即支付"
            } else {
                "立即开通 · " + (offer?.price ?: "")
            }
        } else {
            "暂时无法开通"
        }
        // Emphasis is reserved for a real purchase action, never for query, success or unavailable
        // states.
        MemberAction(
            actionText,
            {
                if (active != null) {
                    if (contactSupport) {
                        onNavigate(AppRoute.CustomerSupport)
                    } else {
                        onContinue()
                    }
                } else if (queryResultShown && !submitting.value) {
                    submitting.value = true
                    // Ask for the outcome of the pending payment.
                    scope.launch {
                        try {
                            container.membershipStore.refreshPaymentResult()
                        } finally {
                            // This is reset in finally, so a failed or cancelled refresh still
                            // re-enables the button.
                            submitting.value = false
                        }
                    }
                } else if (accountState.value.profile != null && !ruleAccepted) {
                    requestRuleConfirmation(showRules, scope, ruleConfirmed, ruleMessage, ruleDialogOpen, scrollState)
                } else {
                    onPurchase()
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !membershipState.value.processing && !submitting.value &&
                (active != null || !paymentSucceeded),
            loading = membershipState.value.processing || submitting.value,
            emphasized = active == null && canPurchase && !queryResultShown && !paymentSucceeded,
        )
    }
}

@Composable
private fun PaymentOption(
    method: PaymentMethod,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            if (selected) 1.5.dp else 1.dp,
            if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        // The whole row is the radio target, and Role.RadioButton lets accessibility services
        // announce it as one choice in a group.
        Row(
            modifier = Modifier
                .selectable(
                    selected = selected,
                    enabled = enabled,
                    role = Role.RadioButton,
                    onClick = onClick,
                )
                .heightIn(min = 58.dp)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PaymentBrandIcon(method)
            // Every method other than PaymentMethod.Wechat gets the second label.
            Text(
                if (method == PaymentMethod.Wechat) "微信支付" else "支付宝",
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                lineHeight = 19.sp,
            )
            ChoiceIndicator(selected, Modifier.size(19.dp))
        }
    }
}
