package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.MembershipPaymentStatus
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.design.components.AdaptivePair
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.AgreementLink
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.NoticeTone
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.design.components.rememberAgreementAction
import com.rennefen.recovery.feature.service.IosServiceMembershipScreen

// Membership purchase screen. On iOS it hands over to the service membership screen; elsewhere it
// shows the plan, payment, rule and notice sections and refreshes membership once privacy allows it.
@Composable
fun MembershipScreen(
    origin: MemberOrigin,
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    initialPlan: MemberPlan = MemberPlan.Annual,
) {
    // The early return means none of the state below is created on iOS.
    if (container.platform.kind == PlatformKind.Ios) {
        IosServiceMembershipScreen(
            container = container,
            onNavigate = onNavigate,
            onBack = onBack,
        )
        return
    }
    val membership by container.membership.state.collectAsState()
    val account by container.account.state.collectAsState()
    val privacy by container.privacy.state.collectAsState()
    // The value is unused. Collecting it only makes this screen recompose when directory access
    // changes.
    container.directoryAccess.state.collectAsState()
    val directoryRestricted = origin == MemberOrigin.ConfirmedDirectoryRestriction
    val iosService = container.platform.kind == PlatformKind.Ios
    val active = membership.entitlement as? MemberEntitlement.Active
    val walletResult = container.restoreConfiguration.membershipResultFromWallet
    val androidPayment = container.platform.kind == PlatformKind.Android
    // A payment counts as awaiting a result only when the result is not delivered through the
    // wallet path. In that case the purchase action is disabled and the query button is shown.
    val awaitingResult = membership.pendingPayment && !walletResult
    // Success is only honoured here on the wallet path. It keeps the purchase action disabled
    // after a completed payment.
    val returnedSuccess = walletResult && membership.paymentStatus == MembershipPaymentStatus.Success
    // Stored as the enum name so rememberSaveable can keep it. The name is turned back into a plan
    // below with valueOf.
    var plan by rememberSaveable { mutableStateOf(initialPlan.name) }
    // The default must match a PaymentMethod constant name exactly. valueOf below throws
    // IllegalArgumentException for any other string.
    var payment by rememberSaveable {
        mutableStateOf(
            if (
                container.platform.kind == PlatformKind.Ios
            ) {
                "Apple"
            } else {
                "Wechat"
            },
        )
    }
    // Keyed on the privacy withdrawal revision, so the agreement resets to unchecked whenever that
    // revision changes.
    var agreed by rememberSaveable(privacy.withdrawalRevision) { mutableStateOf(false) }
    // Not saveable, so an in-flight flag never survives recreation and cannot leave the action
    // stuck disabled.
    var submitting by remember { mutableStateOf(false) }
    // Details start expanded, so both rule checkboxes are visible before the first purchase
    // attempt.
    var paymentDetailsExpanded by rememberSaveable { mutableStateOf(true) }
    var firstNotice by rememberSaveable { mutableStateOf(false) }
    var noticeChecked by rememberSaveable { mutableStateOf(false) }
    val staleUserNo = account.profile?.userNo
    // Keyed on the user number and withdrawal revision. Switching accounts or changing privacy
    // consent clears the acceptance, so the rules must be confirmed again.
    var scanRuleAccepted by rememberSaveable(
        staleUserNo,
        privacy.withdrawalRevision,
    ) { mutableStateOf(false) }
    var refundRuleAccepted by rememberSaveable(
        staleUserNo,
        privacy.withdrawalRevision,
    ) { mutableStateOf(false) }
    var androidNoticeAccepted by rememberSaveable(privacy.withdrawalRevision) {
        mutableStateOf(false)
    }
    var purchaseMessage by rememberSaveable { mutableStateOf<String?>(null) }
    val selectedPlan = MemberPlan.valueOf(plan)
    val selectedPayment = PaymentMethod.valueOf(payment)
    // Null when no offer matches the selected plan, which makes canPurchase false.
    val offer = membership.offers.firstOrNull { it.plan == selectedPlan }
    val scope = rememberCoroutineScope()
    val contentScroll = rememberScrollState()
    // Purchase needs all three: a ready offer, no unavailable reason, and native commerce support
    // for the chosen method. Picking a method commerce lacks turns this false without changing the
    // selection.
    val canPurchase = offer?.ready == true &&
        membership.unavailableReason == null &&
        container.nativeCommerce.supportedPayments.contains(selectedPayment)
    // Android needs only its single notice acceptance. Other platforms require both the scan rule
    // and the refund rule.
    val ruleConfirmed = if (androidPayment) {
        androidNoticeAccepted
    } else {
        scanRuleAccepted && refundRuleAccepted
    }
    val links = listOf(
        AgreementLink("会员服务协议") { onNavigate(AppRoute.MemberTerms) },
        AgreementLink("用户协议") { onNavigate(AppRoute.Legal(LegalType.Terms)) },
        AgreementLink("隐私政策") { onNavigate(AppRoute.Legal(LegalType.Privacy)) },
    )
    val agreedAction = rememberAgreementAction(
        checked = agreed,
        onCheckedChange = { agreed = true },
        links = links,
        action = "开通会员",
        enabled = !membership.processing &&
            !submitting &&
            !awaitingResult &&
            !returnedSuccess,
        resetKey = privacy.withdrawalRevision,
        onAgreed = {
            startPurchase(
                scope = scope,
                submitting = {
                    submitting = it
                },
                container = container,
                onNavigate = onNavigate,
                canPurchase = canPurchase,
                ruleConfirmed = ruleConfirmed,
                plan = selectedPlan,
                method = selectedPayment,
                origin = origin,
                walletResult = walletResult,
                purchaseMessage = {
                    purchaseMessage = it
                },
                account = account,
                membership = membership,
                androidPayment = androidPayment,
                firstNotice = {
                    firstNotice = it
                },
                expanded = {
                    paymentDetailsExpanded = it
                },
                scrollState = contentScroll,
            )
        },
    )
    // Decides once whether the purchase notice should open on its own.
    LaunchedEffect(container, active, membership.pendingPayment, membership.processing, account.profile?.userNo, membership.entitlement) {
        // Skips the automatic notice when the member is already active, when a signed-in profile's
        // entitlement is still Unknown, while a payment is pending or processing, or once this
        // screen has already decided. Because noticeChecked is saveable, the decision survives
        // recreation and is not repeated.
        if (
            active != null ||
            (
                account.profile != null &&
                    membership.entitlement == MemberEntitlement.Unknown
            ) ||
            membership.pendingPayment ||
            membership.processing ||
            noticeChecked
        ) {
            return@LaunchedEffect
        }
        // Android relies only on the local notice flag. Other platforms ask purchaseReminder
        // whether the notice may open on its own.
        val shouldNotice = if (androidPayment) {
            !androidNoticeAccepted
        } else {
            try {
                container.purchaseReminder.claimAutomaticDisplay()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        }
        // Set even when shouldNotice is false, so a failed or declined claim still counts as the
        // one decision.
        noticeChecked = true
        // Re-reads the live membership state instead of the captured `active`, because the
        // suspending claim above may finish after the entitlement has changed.
        if (
            shouldNotice &&
            container.membership.state.value.entitlement !is MemberEntitlement.Active
        ) {
            firstNotice = true
        }
    }
    LaunchedEffect(
        container,
        account.profile?.userNo,
        privacy.ready,
        privacy.accepted,
        privacy.withdrawn,
    ) {
        // Membership is refreshed only once privacy is ready, accepted and not withdrawn. The
        // effect reruns when the user number or any of those flags changes.
        if (privacy.ready && privacy.accepted && !privacy.withdrawn) {
            container.membership.refresh()
        }
    }
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The width cap of 760dp, together with the parent's TopCenter alignment, keeps content
        // centred on wide screens.
        Column(
            modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .heightIn(min = 52.dp)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.semantics { contentDescription = "返回" },
                ) {
                    backIcon()
                }
                Text(
                    text = if (active == null) "开通会员" else "会员中心",
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 24.sp,
                )
                TextButton(onClick = { onNavigate(AppRoute.CustomerSupport) }) {
                    supportLabel()
                }
            }
            // weight(1f) gives the scroll area only the height that is left, keeping the footer
            // Surface pinned below it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(contentScroll)
                    .padding(horizontal = 20.dp)
                    .padding(top = 6.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                MemberHero(active = active, showEntitlement = !iosService)
                MemberBenefitTiles(showEntitlement = !iosService)
                if (directoryRestricted) {
                    InlineStatus(
                        message = "自动扫描暂时无法访问这个文件夹。人工恢复包含在会员费用内，可联系客服继续处理；会员不会改变系统权限。",
                        tone = NoticeTone.Warning,
                    )
                }
                if (active == null) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "选择会员",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 22.sp,
                        )
                        Box(
                            modifier = Modifier.selectableGroup(),
                        ) {
                            // The summary pane is used only on the wallet path, which also needs a
                            // wider minimum width: 300dp instead of 250dp.
                            AdaptivePair(
                                primary = { pane ->
                                    planOptionsPane(
                                        plan = selectedPlan,
                                        pending = awaitingResult,
                                        walletResult = walletResult,
                                        planState = {
                                            plan = it
                                        },
                                        membership = membership,
                                        submitting = submitting,
                                        modifier = pane,
                                    )
                                },
                                secondary = { pane ->
                                    planSummaryPane(
                                        plan = selectedPlan,
                                        pending = awaitingResult,
                                        walletResult = walletResult,
                                        planState = {
                                            plan = it
                                        },
                                        membership = membership,
                                        submitting = submitting,
                                        modifier = pane,
                                    )
                                },
                                useSecondary = walletResult,
                                minimumSecondaryWidth = if (walletResult) 300.dp else 250.dp,
                            )
                        }
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "支付方式",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 22.sp,
                        )
                        if (container.platform.kind == PlatformKind.Ios) {
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = MaterialTheme.colorScheme.surface,
                            ) {
                                iosPaymentContent()
                            }
                        } else {
                            AdaptivePair(
                                primary = { pane ->
                                    paymentOptionPrimary(
                                        method = selectedPayment,
                                        pending = awaitingResult,
                                        paymentState = {
                                            payment = it
                                        },
                                        membership = membership,
                                        submitting = submitting,
                                        modifier = pane,
                                    )
                                },
                                secondary = { pane ->
                                    paymentOptionSecondary(
                                        method = selectedPayment,
                                        pending = awaitingResult,
                                        paymentState = {
                                            payment = it
                                        },
                                        membership = membership,
                                        submitting = submitting,
                                        modifier = pane,
                                    )
                                },
                            )
                        }
                    }
                    if (androidPayment) {
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.surface,
                        ) {
                            androidPaymentContent()
                        }
                    } else {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    color = MaterialTheme.colorScheme.surface,
                                    shape = RoundedCornerShape(13.dp),
                                ),
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(role = Role.Button) {
                                        paymentDetailsExpanded = !paymentDetailsExpanded
                                    }
                                    .heightIn(min = 44.dp)
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(3.dp),
                                ) {
                                    Text(
                                        "购买须知",
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        lineHeight = 19.sp,
                                    )
                                    Text(
                                        "先确认扫描结果；开通并使用后不支持 7 天无理由退款。",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 10.sp,
                                        lineHeight = 17.sp,
                                    )
                                }
                                Text(
                                    if (paymentDetailsExpanded) "收起" else "展开",
                                    color = MaterialTheme.colorScheme.primary,
                                    fontSize = 11.sp,
                                )
                                RecoveryIconView(
                                    icon = RecoveryIcon.Chevron,
                                    modifier = Modifier
                                        .size(13.dp)
                                        .graphicsLayer {
                                            // The chevron points up (-90°) while the details are
                                            // expanded and down (90°) while collapsed.
                                            rotationZ = if (paymentDetailsExpanded) {
                                                -90f
                                            } else {
                                                90f
                                            }
                                        },
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            }
                            if (paymentDetailsExpanded) {
                                Column(
                                    modifier = Modifier.padding(
                                        start = 12.dp,
                                        end = 12.dp,
                                        bottom = 12.dp,
                                    ),
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    ProvideTextStyle(MaterialTheme.typography.bodySmall) {
                                        PurchaseRuleConfirmation(
                                            title = "恢复以扫描结果为准",
                                            description = "本机恢复以扫描结果为准。请先扫描并预览，确认有需要的文件再付款；扫描不到的文件，付款后也无法找回。",
                                            label = "我已了解扫描规则",
                                            checked = scanRuleAccepted,
                                            onCheckedChange = {
                                                scanRuleAccepted = it
                                            },
                                        )
                                        PurchaseRuleConfirmation(
                                            title = "不支持 7 天无理由退款",
                                            description = "会员开通并使用后，不支持 7 天无理由退款。请确认扫描结果和所选套餐后再付款。",
                                            label = "我已了解退款规则",
                                            checked = refundRuleAccepted,
                                            onCheckedChange = {
                                                refundRuleAccepted = it
                                            },
                                        )
                                    }
                                    Text(
                                        "重复扣款、权益未开通或服务未按约提供，请联系客服处理；依法应退的款项不受影响。",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 12.sp,
                                        lineHeight = 20.sp,
                                    )
                                }
                            }
                        }
                    }
                } else {
                    SettingsGroup {
                        ActionRow(
                            title = "会员订单",
                            onClick = { onNavigate(AppRoute.MemberOrders) },
                            icon = RecoveryIcon.Document,
                        )
                        if (
                            container.platform.kind ==
                            PlatformKind.Ios
                        ) {
                            ActionRow(
                                title = "恢复购买",
                                onClick = { onNavigate(AppRoute.MemberRestore) },
                                icon = RecoveryIcon.History,
                            )
                        }
                    }
                }
                // The purchase message takes precedence over the unavailable reason. It is shown
                // only while no entitlement is active.
                val errorText = membership.message ?: membership
                    .unavailableReason
                if (active == null && errorText != null) {
                    InlineStatus(
                        message = errorText,
                        tone = NoticeTone.Warning,
                    )
                }
                if (awaitingResult) {
                    DialogSecondaryAction(label = "查询支付结果", onClick = {
                        queryPaymentResult(scope, container)
                    })
                }
            }
            Surface(
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 0.dp,
            ) {
                membershipContent(
                    active,
                    agreed,
                    {
                        agreed = it
                    },
                    links,
                    directoryRestricted,
                    returnedSuccess,
                    awaitingResult,
                    canPurchase,
                    walletResult,
                    offer,
                    onNavigate,
                    onBack,
                    scope,
                    container,
                    account,
                    ruleConfirmed,
                    androidPayment,
                    {
                        firstNotice = it
                    },
                    {
                        purchaseMessage = it
                    },
                    paymentDetailsExpanded,
                    {
                        paymentDetailsExpanded = it
                    },
                    contentScroll,
                    agreedAction,
                    membership,
                    submitting,
                )
            }
        }
    }
    // firstNotice is not cleared while the dialog is hidden. If it is blocked by pending or
    // processing state, it appears once those clear and no entitlement is active.
    if (
        firstNotice &&
        active == null &&
        !membership.pendingPayment &&
        !membership.processing
    ) {
        // Confirming sets the same flags that feed ruleConfirmed, so the dialog and the inline
        // checkboxes stay in step.
        if (androidPayment) {
            PurchaseNoticeDialog(
                onDismiss = { firstNotice = false },
                onConfirm = {
                    androidNoticeAccepted = true
                    firstNotice = false
                },
            )
        } else {
            PurchaseReminderDialog(
                onDismiss = { firstNotice = false },
                onConfirm = {
                    scanRuleAccepted = true
                    refundRuleAccepted = true
                    firstNotice = false
                },
            )
        }
    }
}
