package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.MembershipPaymentStatus
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.design.components.AgreementConsentLine
import com.rennefen.recovery.design.components.AgreementLink
import com.rennefen.recovery.design.components.PrimaryActionButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors and the membership flow content of the iOS service membership screen.
private fun readPendingOfferId(state: MutableState<String?>): String? = state.value

private fun readSelectedPlanId(state: MutableState<String?>): String? = state.value

private fun readAgreementChecked(state: MutableState<Boolean>): Boolean = state.value

private fun setAgreementChecked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPurchasing(state: MutableState<Boolean>): Boolean = state.value

internal fun setPurchasing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readErrorMessage(state: MutableState<String?>): String? = state.value

@Composable
private fun ColumnScope.MembershipFlowContent(
    embedded: Boolean,
    currentActive: MemberEntitlement.Active?,
    offer: MemberOffer?,
    onRead: () -> Unit,
    agreementChecked: MutableState<Boolean>,
    agreementText: List<AgreementLink>,
    onPay: () -> Unit,
    supportedMethods: Set<PaymentMethod>,
    primitive: PaymentMethod,
    state: State<MembershipState>,
    purchaseError: MutableState<String?>,
) {
    // Error text shows only outside the embedded state, and only while there is no active
    // entitlement and payment has not succeeded.
    if (!embedded && currentActive == null && readMembershipState(state).paymentStatus != MembershipPaymentStatus.Success) {
        // A purchase or load error takes precedence over the state's message, which takes
        // precedence over the unavailable reason.
        val visibleOfferError = readErrorMessage(purchaseError)
            ?: readMembershipState(state).message
            ?: readMembershipState(state).unavailableReason
        visibleOfferError?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 20.sp)
        }
    }
    if (currentActive == null && readMembershipState(state).paymentStatus != MembershipPaymentStatus.Success) {
        if (offer == null) {
            // With no offer loaded yet, the only action is to read it, which is disabled while
            // embedded.
            PrimaryActionButton(
                text = if (embedded) "正在读取…" else "读取套餐与价格",
                onClick = onRead,
                modifier = Modifier.fillMaxWidth(),
                enabled = !embedded,
            )
        } else {
            AgreementConsentLine(
                checked = readAgreementChecked(agreementChecked),
                onCheckedChange = { setAgreementChecked(agreementChecked, it) },
                segments = agreementText,
                enabled = !embedded,
            )
            PrimaryActionButton(
                text = when {
                    embedded -> "正在处理…"
                    readMembershipState(state).unavailableReason != null -> "重新加载服务方案"
                    else -> "立即支付"
                },
                onClick = if (readMembershipState(state).unavailableReason != null) onRead else onPay,
                modifier = Modifier.fillMaxWidth(),
                enabled = !embedded && offer.ready && (readMembershipState(state).unavailableReason != null || primitive in supportedMethods),
                loading = embedded,
            )
        }
    } else {
        // An active entitlement or a successful payment leaves only a disabled success button with
        // a no-op click.
        PrimaryActionButton(text = "成功", onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false)
    }
}

// Marks the screen busy, clears the previous error and loads the offers in the background.
private fun startReadOffers(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    purchaseError: MutableState<String?>,
    container: AppContainer,
) {
    setPurchasing(state, true)
    setErrorMessage(purchaseError, null)
    scope.launch {
        container.products.loadStandardOffer()
            .onFailure { setErrorMessage(purchaseError, it.message) }
        // This runs after both success and failure, so the busy flag is always released.
        setPurchasing(state, false)
    }
}

// Marks the screen busy and pays for the selected plan in the background.
private fun startPurchase(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    container: AppContainer,
    offer: MemberOffer,
    selected: MemberPlan,
    primitive: PaymentMethod,
    purchaseError: MutableState<String?>,
) {
    setPurchasing(state, true)
    scope.launch {
        container.products.pay(offer, selected.id, primitive)
            .onFailure { setErrorMessage(purchaseError, it.message) }
        setPurchasing(state, false)
    }
}
