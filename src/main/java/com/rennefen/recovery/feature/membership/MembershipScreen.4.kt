package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.MembershipState
import com.rennefen.recovery.core.product.PaymentMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun annualPlanOption(
    plan: MemberPlan,
    locked: Boolean,
    compact: Boolean,
    state: State<MembershipState>,
    selectedPlan: MutableState<String>,
    purchaseStarting: MutableState<Boolean>,
    modifier: Modifier
) {
    // The option always shows Annual; `plan` only decides whether it is drawn as selected. Clicks
    // store the enum name, not the enum itself.
    PlanOption(
        plan = MemberPlan.Annual,
        selected = plan == MemberPlan.Annual,
        state = state.value,
        modifier = modifier,
        enabled = !state.value.processing && !purchaseStarting.value && !locked,
        compact = compact,
    ) { selectedPlan.value = MemberPlan.Annual.name }
}
@Composable
private fun lifetimePlanOption(
    plan: MemberPlan,
    locked: Boolean,
    compact: Boolean,
    state: State<MembershipState>,
    selectedPlan: MutableState<String>,
    purchaseStarting: MutableState<Boolean>,
    modifier: Modifier
) {
    PlanOption(
        plan = MemberPlan.Lifetime,
        selected = plan == MemberPlan.Lifetime,
        state = state.value,
        modifier = modifier,
        enabled = !state.value.processing && !purchaseStarting.value && !locked,
        compact = compact,
    ) { selectedPlan.value = MemberPlan.Lifetime.name }
}
@Composable
private fun wechatPaymentOption(
    method: PaymentMethod,
    locked: Boolean,
    state: State<MembershipState>,
    purchaseStarting: MutableState<Boolean>,
    selectedPaymentMethod: MutableState<String>,
    modifier: Modifier
) {
    // Same rule as the plan options: selection is frozen while processing, starting a purchase, or
    // locked.
    PaymentOption(
        method = PaymentMethod.Wechat,
        selected = method == PaymentMethod.Wechat,
        enabled = !state.value.processing && !purchaseStarting.value && !locked,
        modifier = modifier,
    ) { selectedPaymentMethod.value = PaymentMethod.Wechat.name }
}
@Composable
private fun alipayPaymentOption(
    method: PaymentMethod,
    locked: Boolean,
    state: State<MembershipState>,
    purchaseStarting: MutableState<Boolean>,
    selectedPaymentMethod: MutableState<String>,
    modifier: Modifier
) {
    PaymentOption(
        method = PaymentMethod.Alipay,
        selected = method == PaymentMethod.Alipay,
        enabled = !state.value.processing && !purchaseStarting.value && !locked,
        modifier = modifier,
    ) { selectedPaymentMethod.value = PaymentMethod.Alipay.name }
}
private fun rulesButton(scope: CoroutineScope, container: AppContainer) {
    scope.launch { checkRulesAndStart(container) }
}
private fun requestRuleConfirmation(
    rulesAccepted: Boolean,
    scope: CoroutineScope,
    rulesBound: MutableState<Boolean>,
    message: MutableState<String?>,
    actionsEnabled: MutableState<Boolean>,
    pageScroll: ScrollState
) {
    if (rulesAccepted) {
        // rulesBound is set only on acceptance; a refusal leaves its previous value untouched.
        rulesBound.value = true
        message.value = null
    } else {
        // When the rules are not ticked, actions are re-enabled so the user can tick them and
        // retry instead of being left locked out.
        actionsEnabled.value = true
        message.value = "请先勾选购买须知中的扫描规则和退款规则。"
        // Scrolls to the very end of the page (maxValue) so the unticked rule checkboxes are
        // brought into view.
        scope.launch { pageScroll.animateScrollTo(pageScroll.maxValue) }
    }
}
private fun onPurchaseClicked(
    scope: CoroutineScope,
    purchaseStarting: MutableState<Boolean>,
    container: AppContainer,
    activator: (Any?) -> Unit,
    challengeMode: Boolean,
    challengeRequested: Boolean,
    selectedPlan: MemberPlan,
    method: PaymentMethod,
    result: MemberOrigin,
    activeState: Boolean,
    selectionState: MutableState<String>,
    progressState: State<Boolean>,
    availabilityState: State<Boolean>,
    titleOnlyMode: Boolean,
    confirmationState: MutableState<Boolean>,
    message: MutableState<String?>,
    pageScroll: ScrollState
) {
    // Ignores repeated taps while a purchase is already starting.
    if (!purchaseStarting.value) {
        // Set before launching so a second tap arriving before the coroutine runs sees the flag
        // and is dropped; the flag is passed on to beginPurchase.
        purchaseStarting.value = true
        scope.launch {
            beginPurchase(
                container,
                activator,
                challengeMode,
                challengeRequested,
                selectedPlan,
                method,
                result,
                activeState,
                selectionState,
                progressState,
                availabilityState,
                titleOnlyMode,
                scope,
                confirmationState,
                message,
                pageScroll,
                purchaseStarting,
            )
        }
    }
}
