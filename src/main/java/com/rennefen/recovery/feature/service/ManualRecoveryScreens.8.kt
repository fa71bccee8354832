package com.rennefen.recovery.feature.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.app.LocalPageActive
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.design.components.AgreementLink
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.rememberAgreementAction
import kotlinx.coroutines.CancellationException

@Composable
fun IosServiceMembershipScreen(
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
) {
    val membership by container.membership.state.collectAsState()
    val account by container.account.state.collectAsState()
    val privacy by container.privacy.state.collectAsState()
    // Plan and payment method are saved by enum name.
    var planName by rememberSaveable { mutableStateOf("Annual") }
    var methodName by rememberSaveable { mutableStateOf("Alipay") }
    // Keyed on withdrawalRevision, so a consent withdrawal discards the saved purchase
    // confirmation and it starts unchecked again.
    var pendingConfirm by rememberSaveable(privacy.withdrawalRevision) { mutableStateOf(false) }
    var processing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val active = membership.entitlement as? MemberEntitlement.Active
    // valueOf throws if the saved name is not a constant, so the defaults above must match
    // MemberPlan and PaymentMethod names exactly.
    val plan = MemberPlan.valueOf(planName)
    val method = PaymentMethod.valueOf(methodName)
    // Null when the loaded offers have no entry for the selected plan.
    val offer = membership.offers.firstOrNull { it.plan == plan }
    val supportedPayments = container.nativeCommerce.supportedPayments
    // Any in-flight operation, whether local, membership or account, disables both agreement
    // actions.
    val busy = processing || membership.processing || account.busy
    val enabled = !busy
    val agreementLinks = listOf(
        AgreementLink("服务协议") { onNavigate(AppRoute.MemberTerms) },
        AgreementLink("用户协议") { onNavigate(AppRoute.Legal(LegalType.Terms)) },
        AgreementLink("隐私政策") { onNavigate(AppRoute.Legal(LegalType.Privacy)) },
    )
    // The no-op change handler means this checkbox mirrors privacy consent and cannot toggle it
    // here; the first link is dropped, leaving only the user and privacy links.
    val purchaseAgreement = rememberAgreementAction(
        accepted = privacy.accepted,
        onAcceptedChange = {},
        links = agreementLinks.drop(1),
        actionLabel = "读取服务方案",
        enabled = enabled,
        resetToken = privacy.withdrawalRevision,
    ) { purchaseAgreementAction(scope, { processing = it }, { message = it }, container) }
    // The handler only ever sets true; the confirmation clears only through resetToken.
    val purchase = rememberAgreementAction(
        accepted = pendingConfirm,
        onAcceptedChange = { pendingConfirm = true },
        links = agreementLinks,
        actionLabel = "购买恢复服务",
        enabled = enabled,
        resetToken = privacy.withdrawalRevision,
    ) { purchaseAction(scope, { processing = it }, container, offer, plan, method, { message = it }) }
    val pageActive = LocalPageActive.current
    LaunchedEffect(container, privacy.ready, privacy.accepted, pageActive) {
        // The effect restarts whenever a key changes, then does nothing until the page is active
        // and consent is ready, accepted and not withdrawn.
        if (!pageActive || !privacy.ready || !privacy.accepted || privacy.withdrawn) return@LaunchedEffect
        try {
            // If restoring the session throws, the membership refresh is skipped and the error
            // message is shown.
            container.account.restoreSession()
            container.membership.refresh()
        } catch (error: CancellationException) {
            // Rethrown so a restart or cancellation of the effect is not reported as a read
            // failure.
            throw error
        } catch (_: Exception) {
            message = "会员信息暂时无法读取，请重试。"
        }
    }
    FlowPage(
        title = "恢复服务",
        onBack = onBack,
        header = {
            membershipHeader(busy, active, offer, purchaseAgreement, pendingConfirm, agreementLinks, purchase, supportedPayments, method, membership, message)
        },
    ) {
        membershipBody(active, offer, busy, planName, { planName = it }, membership, supportedPayments, method, { methodName = it }, onNavigate)
    }
}

private data class DiagnosisDraft(
    val phone: String,
    val issue: String,
    val occurredAt: String,
    val notes: String,
    val agreementChecked: Boolean,
)

private data class StoredDiagnosisDraft(
    val phone: String,
    val issue: DiagnosisIssue,
    val occurredAt: String,
    val notes: String,
    val agreementChecked: Boolean,
)

private data class DiagnosisCacheExpiry(val label: String, val atMillis: Long)
