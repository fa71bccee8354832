/*
 * Builds the membership purchase flow in Compose. MembershipScreen reads membership, account and
 * privacy state from the AppContainer, keeps the chosen plan, payment method, rule ticks and
 * notice flags in saveable state, and renders plan cards, payment cards, purchase rules and a
 * fixed bottom action block. The option cards write enum names into shared MutableState strings,
 * and MembershipScreen turns them back into MemberPlan and PaymentMethod with valueOf.
 * MemberContent picks one action per state: support or continue for members, a payment-result
 * query, a rule prompt through requestRuleConfirmation, or the purchase action that leads to
 * onPurchaseClicked and beginPurchase. Checkout, success and auxiliary order or restore screens
 * reuse the same membership state and the MemberAction button.
 */
package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.ChoiceIndicator
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowTitle
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.design.components.ScanRulesNotice
import com.rennefen.recovery.design.components.SymbolTile
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.design.RecoveryColors
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.coroutines.cancellation.CancellationException
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.product.AccountState
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.MembershipPaymentStatus
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.design.components.AdaptivePair
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.AgreementLink
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.NoticeTone
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.design.components.rememberAgreementAction
import com.rennefen.recovery.feature.service.IosServiceMembershipScreen
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.rennefen.recovery.core.product.MembershipState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.selection.selectable
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.design.components.AgreementConsentLine
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.layout.ContentScale
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.pay_alipay_official
import com.rennefen.recovery.resources.pay_wechat_official
import org.jetbrains.compose.resources.painterResource
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.platform.LocalClipboardManager
import com.rennefen.recovery.design.components.FlowPage
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.rennefen.recovery.design.components.EmptyState

@Composable
private fun CloseIcon() {
    // 关闭按钮图标
    RecoveryIconView(RecoveryIcon.Close, Modifier.size(21.dp))
}

@Composable
private fun RowScope.SupportButtonLabel() {
    // 客服按钮文字
    Text("客服", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The indicator is fixed to selected and the row has no click handler, so it only displays the
 * single store option; it is used only when the platform kind is iOS.
 */
@Composable
private fun AppleStoreRow() {
    // Apple支付选项
    Row(
        Modifier.fillMaxWidth().padding(15.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RecoveryIconView(RecoveryIcon.Lock, Modifier.size(21.dp))
        Text("Apple App 内购买", modifier = Modifier.weight(1f), fontSize = 13.sp)
        ChoiceIndicator(selected = true, modifier = Modifier.size(20.dp))
    }
}

/**
 * Shown inline for Android payment in place of the collapsible rule section. Its wording matches
 * ReminderContent in the reminder dialog, so a change to the purchase rules has to be made in both
 * places.
 */
@Composable
private fun PurchaseNoticeContent() {
    // 购买须知
    Column(
        Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("购买须知", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        Text(
            "请先扫描并预览，确认有需要的文件后再购买。恢复范围以扫描结果为准，扫描不到的文件，付款后也无法找回。会员开通并使用后，不支持 7 天无理由退款。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 21.sp
        )
        Text(
            "重复扣款、权益未开通或服务未按约提供，请联系客服处理；依法应退的款项不受影响。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 19.sp
        )
    }
}

@Composable
private fun RowScope.CopyOrderInfoLabel() {
    // 复制订单信息按钮
    Text("复制订单信息")
}

@Composable
private fun RowScope.QueryPaymentLabel() {
    // 查询支付结果按钮
    Text("查询支付结果")
}

@Composable
private fun ColumnScope.RecoverMembershipCard() {
    // 找回已购买的会员权益
    SymbolTile(RecoveryIcon.History)
    Text("找回已购买的会员权益", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    Caption("使用原购买渠道和账号查询。会员权益恢复服务尚未接入，当前无法核实购买状态。")
}

@Composable
private fun ColumnScope.PreviewScopeNotes() {
    // 开通后可以查看哪些内容
    Text("开通后可以查看哪些内容？", fontWeight = FontWeight.SemiBold)
    Text(
        "会员可无水印查看照片、完整预览视频，并不限次数导出可读取的原文件，包含人工恢复协助。扫描本身免费；恢复范围以扫描结果为准。",
        style = MaterialTheme.typography.bodyMedium
    )
    Text("系统不允许访问目录怎么办？", fontWeight = FontWeight.SemiBold)
    Text(
        "确认目录权限受限后，可使用同一会员联系人工协助，无需另购服务单。会员不会改变系统权限，人工协助也不保证恢复成功。",
        style = MaterialTheme.typography.bodyMedium
    )
    Text("付款前能看到哪些信息？", fontWeight = FontWeight.SemiBold)
    Text(
        "套餐价格、期限、收费方式和正式会员协议。包年是否自动续费待确认，缺少信息时不发起支付。",
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
private fun ColumnScope.NormalPreviewCard() {
    Text("普通预览", fontWeight = FontWeight.SemiBold)
    Text(
        "照片和视频显示预览水印；视频最多播放前 5 秒，短视频以实际长度为限。可以重复查看允许的片段。",
        style = MaterialTheme.typography.bodyMedium
    )
    Text("会员预览", fontWeight = FontWeight.SemiBold)
    Text(
        "已核实的有效会员可无水印查看照片，完整预览视频。权益未知时使用普通预览。",
        style = MaterialTheme.typography.bodyMedium
    )
    Text("源文件保持原样", fontWeight = FontWeight.SemiBold)
    Text(
        "预览水印不写入源文件，不改变导出原始字节，也不会增加扫描结果或解锁系统权限。",
        style = MaterialTheme.typography.bodyMedium
    )
}

@Composable
private fun ColumnScope.PreviewPage() {
    FlowTitle("先预览，再选择导出")
    ScanRulesNotice()
    FlowCard { NormalPreviewCard() }
    InlineStatus("系统保护无法确认时会暂停展示。保护能力以实际系统与窗口状态为准，不影响已选内容和原样保存。")
}

/**
 * Every plan other than Annual maps to the lifetime label. This label is the fallback title
 * wherever an offer is missing or has a blank name, and the order name in member order mode.
 */
internal fun MemberPlan.label() = if (this == MemberPlan.Annual) "包年会员" else "终身会员"

/**
 * Primary button shared by the membership screens here. loading both disables the button and puts
 * a spinner before the text; shimmer only takes effect when the button is also enabled and not
 * loading. One interaction source feeds both Button and memberPressModifier, so the press effect
 * follows the button's own presses.
 */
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
    // Motion is requested only for an enabled, idle, shimmering button; motion.enabled then also
    // decides whether the press effect below is applied.
    val motion = rememberMemberMotion(shimmer && enabled && !loading)
    val source = remember { MutableInteractionSource() }
    // memberLight comes after clip, so its foreground light is cut to the same 14 dp rounded
    // corners that the Button shape uses; the 52 dp minimum height keeps a comfortable touch
    // target.
    val buttonModifier = modifier
        .heightIn(min = 52.dp)
        .then(memberPressModifier(source, motion.enabled))
        .clip(RoundedCornerShape(14.dp))
        .memberLight(motion = motion, foreground = true)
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
        // The spinner takes 18 dp plus an 8 dp gap ahead of the label, so the label shifts right
        // while loading.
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
    // On iOS nothing below runs: none of the state collection, saved selections or effects on this
    // screen are created there.
    if (container.platform.kind == PlatformKind.Ios) {
        IosServiceMembershipScreen(
            container = container,
            onNavigate = onNavigate,
            onBack = onBack,
        )
        return
    }
    // The State holders are kept as well as their values, because the purchase helpers are handed
    // the holders and read the latest account and membership inside coroutines after this
    // composition.
    val membershipState = container.membership.state.collectAsState()
    val membership by membershipState
    val accountState = container.account.state.collectAsState()
    val account by accountState
    val privacy by container.privacy.state.collectAsState()
    container.directoryAccess.state.collectAsState()
    // Only the ConfirmedDirectoryRestriction origin shows the directory warning above the plans
    // and, for active members, turns the main action into a link to customer support.
    val directoryRestricted = origin == MemberOrigin.ConfirmedDirectoryRestriction
    val iosService = container.platform.kind == PlatformKind.Ios
    val active = membership.entitlement as? MemberEntitlement.Active
    // When true, payment results come back from the wallet app instead of a server query: plan
    // cards switch to the compact layout, a pending payment does not lock the options, and the
    // purchasable button reads 立即支付.
    val walletResult = container.restoreConfiguration.membershipResultFromWallet
    val androidPayment = container.platform.kind == PlatformKind.Android
    // A pending payment only counts as awaiting a result in query mode; with wallet results this
    // stays false, so the query button and the locked option cards never appear.
    val awaitingResult = membership.pendingPayment && !walletResult
    // Example: walletResult true and paymentStatus Success gives the disabled 支付成功 button; in
    // query mode this is false whatever the status is.
    val returnedSuccess = walletResult && membership.paymentStatus == MembershipPaymentStatus.Success
    // Plan and payment are stored as enum names so rememberSaveable can keep them across
    // recreation. They are parsed with valueOf below, so only exact enum names may be written into
    // these states.
    val planState = rememberSaveable { mutableStateOf(initialPlan.name) }
    var plan by planState
    // The default method is chosen once per saved state; on any platform that reaches here it
    // starts as Wechat.
    val paymentState = rememberSaveable {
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
    var payment by paymentState
    // Keyed by privacy.withdrawalRevision, so a new withdrawal revision drops consent to the
    // agreements back to unchecked.
    val agreedState = rememberSaveable(privacy.withdrawalRevision) { mutableStateOf(false) }
    var agreed by agreedState
    // Plain remember, so the flag starts false again after recreation. It is shared with the
    // option cards, MemberContent and the purchase helpers to block input while a purchase is
    // starting.
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    // Starts expanded, so the two rule checkboxes are visible on first view in the non-Android
    // layout; requestRuleConfirmation can also force it open.
    val paymentDetailsExpandedState = rememberSaveable { mutableStateOf(true) }
    var paymentDetailsExpanded by paymentDetailsExpandedState
    // Opens the notice or reminder dialog at the end of this function; it is raised by the launch
    // effect below or by requestRuleConfirmation.
    val firstNoticeState = rememberSaveable { mutableStateOf(false) }
    var firstNotice by firstNoticeState
    // Records that the automatic notice decision has been made, so the effect below goes past its
    // early return at most once per saved screen state.
    var noticeChecked by rememberSaveable { mutableStateOf(false) }
    // Used as a key for the two rule ticks: a different signed-in user number or a new withdrawal
    // revision clears both.
    val staleUserNo = account.profile?.userNo
    var scanRuleAccepted by rememberSaveable(
        staleUserNo,
        privacy.withdrawalRevision,
    ) { mutableStateOf(false) }
    var refundRuleAccepted by rememberSaveable(
        staleUserNo,
        privacy.withdrawalRevision,
    ) { mutableStateOf(false) }
    // Android uses one acknowledgement instead of two ticks; it resets only on a new withdrawal
    // revision, not when the account changes.
    var androidNoticeAccepted by rememberSaveable(privacy.withdrawalRevision) {
        mutableStateOf(false)
    }
    // Holds the rule prompt shown in the bottom block; requestRuleConfirmation sets it for the
    // two-rule case and clears it for the dialog case.
    val purchaseMessageState = rememberSaveable { mutableStateOf<String?>(null) }
    var purchaseMessage by purchaseMessageState
    // valueOf throws for a name that is not an enum constant; the option callbacks below only ever
    // write .name values.
    val selectedPlan = MemberPlan.valueOf(plan)
    val selectedPayment = PaymentMethod.valueOf(payment)
    // First offer for the selected plan; it is null until offers load, which keeps canPurchase
    // false.
    val offer = membership.offers.firstOrNull { it.plan == selectedPlan }
    val scope = rememberCoroutineScope()
    val contentScroll = rememberScrollState()
    // Example: an offer that is ready, no unavailableReason, Alipay selected but nativeCommerce
    // supporting only Wechat gives false, so a signed-in non-member sees 暂时无法开通.
    val canPurchase = offer?.ready == true &&
        membership.unavailableReason == null &&
        container.nativeCommerce.supportedPayments.contains(selectedPayment)
    // Android needs only the dialog acknowledgement; other platforms need both the scan rule and
    // the refund rule ticked.
    val ruleConfirmed = if (androidPayment) {
        androidNoticeAccepted
    } else {
        scanRuleAccepted && refundRuleAccepted
    }
    // Each link navigates to its matching terms page; the same list feeds the agreement action and
    // the consent line in MemberContent.
    val links = listOf(
        AgreementLink("会员服务协议") { onNavigate(AppRoute.MemberTerms) },
        AgreementLink("用户协议") { onNavigate(AppRoute.Legal(LegalType.Terms)) },
        AgreementLink("隐私政策") { onNavigate(AppRoute.Legal(LegalType.Privacy)) },
    )
    // The returned action is passed to MemberContent as onPurchase. onAcceptedChange only ever
    // sets agreed to true. enabled turns off while processing, submitting, awaiting a result or
    // after wallet success, and resetToken is the same withdrawal revision that resets agreed.
    // onContinue hands onPurchaseClicked every value and state holder it needs.
    val agreedAction = rememberAgreementAction(
        accepted = agreed,
        onAcceptedChange = { agreed = true },
        links = links,
        actionLabel = "开通会员",
        enabled = !membership.processing &&
            !submitting &&
            !awaitingResult &&
            !returnedSuccess,
        resetToken = privacy.withdrawalRevision,
        onContinue = {
            onPurchaseClicked(
                scope = scope,
                purchaseStarting = submittingState,
                container = container,
                onNavigate = onNavigate,
                ready = canPurchase,
                noticeAccepted = ruleConfirmed,
                plan = selectedPlan,
                method = selectedPayment,
                origin = origin,
                walletResults = walletResult,
                purchaseMessage = purchaseMessageState,
                account = accountState,
                membershipState = membershipState,
                simpleNotice = androidPayment,
                firstNotice = firstNoticeState,
                showPurchaseRules = paymentDetailsExpandedState,
                pageScroll = contentScroll,
            )
        },
    )
    // Decides once whether the purchase notice should open on its own.
    LaunchedEffect(container, active, membership.pendingPayment, membership.processing, account.profile?.userNo, membership.entitlement) {
        // Skips when the user is already a member, when a signed-in user's entitlement is still
        // Unknown, while a payment is pending or processing, or once the decision is made.
        // noticeChecked stays false in the first four cases, so a later key change can still run
        // the check.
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
        // Android shows the notice until it has been acknowledged; elsewhere claimAutomaticDisplay
        // decides, and any failure other than cancellation counts as not showing it.
        val shouldNotice = if (androidPayment) {
            !androidNoticeAccepted
        } else {
            try {
                container.purchaseReminder.claimAutomaticDisplay()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a key change or leaving the screen still stops the
                // effect.
                throw e
            } catch (e: Exception) {
                false
            }
        }
        // Set before the last check, so the decision is not retried even when the notice is held
        // back because the user became a member.
        noticeChecked = true
        if (
            shouldNotice &&
            container.membership.state.value.entitlement !is MemberEntitlement.Active
        ) {
            firstNotice = true
        }
    }
    // Re-runs on a new user number or any change of privacy readiness, acceptance or withdrawal;
    // refresh is only called with consent ready, accepted and not withdrawn.
    LaunchedEffect(
        container,
        account.profile?.userNo,
        privacy.ready,
        privacy.accepted,
        privacy.withdrawn,
    ) {
        if (privacy.ready && privacy.accepted && !privacy.withdrawn) {
            container.membership.refresh()
        }
    }
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 760.dp).fillMaxSize(),
            horizontalAlignment = Alignment.Start,
        ) {
            // The back, title and support header sits outside the scrolling column, and
            // statusBarsPadding keeps it below the status bar.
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
                    CloseIcon()
                }
                // The title switches to 会员中心 once an Active entitlement is present.
                Text(
                    text = if (active == null) "开通会员" else "会员中心",
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 24.sp,
                )
                TextButton(onClick = { onNavigate(AppRoute.CustomerSupport) }) {
                    SupportButtonLabel()
                }
            }
            // Only this middle column scrolls; the header and the bottom action Surface stay
            // fixed. contentScroll is also handed to requestRuleConfirmation so it can scroll
            // towards the rules.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(contentScroll)
                    .padding(horizontal = 20.dp)
                    .padding(top = 6.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // localExport is !iosService, which is true on every platform that reaches this
                // point.
                MemberHero(active = active, localExport = !iosService)
                MemberBenefitTiles(localExport = !iosService)
                if (directoryRestricted) {
                    InlineStatus(
                        text = "自动扫描暂时无法访问这个文件夹。人工恢复包含在会员费用内，可联系客服继续处理；会员不会改变系统权限。",
                        tone = NoticeTone.Warning,
                    )
                }
                // The plan, payment and rule sections appear only for non-members; members get the
                // order and restore links in the else branch instead.
                if (active == null) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            "选择会员",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 22.sp,
                        )
                        // selectableGroup marks both plan cards as one radio set for
                        // accessibility.
                        Box(
                            modifier = Modifier.selectableGroup(),
                        ) {
                            // In wallet-result mode the pair gets useSecondary and a 300 dp
                            // minimum row width for the compact cards; otherwise rows need 250 dp.
                            AdaptivePair(
                                primary = { pane ->
                                    annualPlanOption(
                                        plan = selectedPlan,
                                        locked = awaitingResult,
                                        compact = walletResult,
                                        state = membershipState,
                                        selectedPlan = planState,
                                        purchaseStarting = submittingState,
                                        modifier = pane,
                                    )
                                },
                                secondary = { pane ->
                                    lifetimePlanOption(
                                        plan = selectedPlan,
                                        locked = awaitingResult,
                                        compact = walletResult,
                                        state = membershipState,
                                        selectedPlan = planState,
                                        purchaseStarting = submittingState,
                                        modifier = pane,
                                    )
                                },
                                useSecondary = walletResult,
                                minRowWidth = if (walletResult) 300.dp else 250.dp,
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
                        // The Apple row is only for the iOS platform kind; every other platform
                        // gets the WeChat and Alipay pair.
                        if (container.platform.kind == PlatformKind.Ios) {
                            Surface(
                                shape = RoundedCornerShape(14.dp),
                                color = MaterialTheme.colorScheme.surface,
                            ) {
                                AppleStoreRow()
                            }
                        } else {
                            AdaptivePair(
                                primary = { pane ->
                                    wechatPaymentOption(
                                        method = selectedPayment,
                                        locked = awaitingResult,
                                        state = membershipState,
                                        purchaseStarting = submittingState,
                                        selectedPaymentMethod = paymentState,
                                        modifier = pane,
                                    )
                                },
                                secondary = { pane ->
                                    alipayPaymentOption(
                                        method = selectedPayment,
                                        locked = awaitingResult,
                                        state = membershipState,
                                        purchaseStarting = submittingState,
                                        selectedPaymentMethod = paymentState,
                                        modifier = pane,
                                    )
                                },
                            )
                        }
                    }
                    // Android shows the fixed notice text; other platforms show the collapsible
                    // section where the two rules are ticked.
                    if (androidPayment) {
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.surface,
                        ) {
                            PurchaseNoticeContent()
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
                            // The whole header row toggles expansion; collapsing only hides the
                            // ticks and keeps their values.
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
                                            // Rotated -90 degrees when expanded and 90 when
                                            // collapsed, so the chevron points in opposite
                                            // directions for the two states.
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
                                        // Ticks here and the reminder dialog's confirm both write
                                        // scanRuleAccepted and refundRuleAccepted, which together
                                        // make ruleConfirmed on non-Android platforms.
                                        PurchaseRuleConfirmation(
                                            title = "恢复以扫描结果为准",
                                            body = "本机恢复以扫描结果为准。请先扫描并预览，确认有需要的文件再付款；扫描不到的文件，付款后也无法找回。",
                                            label = "我已了解扫描规则",
                                            checked = scanRuleAccepted,
                                            onChecked = {
                                                scanRuleAccepted = it
                                            },
                                        )
                                        PurchaseRuleConfirmation(
                                            title = "不支持 7 天无理由退款",
                                            body = "会员开通并使用后，不支持 7 天无理由退款。请确认扫描结果和所选套餐后再付款。",
                                            label = "我已了解退款规则",
                                            checked = refundRuleAccepted,
                                            onChecked = {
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
                        // The restore purchase row is only listed for the iOS platform kind.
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
                // membership.message takes priority over unavailableReason; with both set only the
                // message shows, and members never see either.
                val errorText = membership.message ?: membership
                    .unavailableReason
                if (active == null && errorText != null) {
                    InlineStatus(
                        text = errorText,
                        tone = NoticeTone.Warning,
                    )
                }
                // Extra query button for a pending queried payment; it launches a refresh directly
                // and does not use the submitting flag.
                if (awaitingResult) {
                    DialogSecondaryAction(label = "查询支付结果", onClick = {
                        scope.launch { container.membership.refresh() }
                    })
                }
            }
            // This Surface lies outside the scroll column, so the main action stays visible
            // whatever the scroll position.
            Surface(
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 0.dp,
            ) {
                // Arguments are positional and several land on differently named parameters:
                // onBack becomes onContinue, walletResult becomes payNow, directoryRestricted
                // becomes contactSupport, androidPayment becomes showRules, firstNoticeState
                // becomes ruleConfirmed, paymentDetailsExpandedState becomes ruleDialogOpen and
                // agreedAction becomes onPurchase. Keep this order in step with MemberContent's
                // signature.
                MemberContent(
                    active,
                    agreedState,
                    links,
                    returnedSuccess,
                    awaitingResult,
                    canPurchase,
                    walletResult,
                    directoryRestricted,
                    offer,
                    onNavigate,
                    onBack,
                    scope,
                    container,
                    accountState,
                    ruleConfirmed,
                    androidPayment,
                    firstNoticeState,
                    purchaseMessageState,
                    paymentDetailsExpandedState,
                    contentScroll,
                    agreedAction,
                    membershipState,
                    submittingState,
                )
            }
        }
    }
    // The dialog shows only while firstNotice is set and the user is still a non-member with no
    // pending or processing payment; those states hide it without clearing firstNotice, so it can
    // reappear when they end.
    if (
        firstNotice &&
        active == null &&
        !membership.pendingPayment &&
        !membership.processing
    ) {
        // Android acknowledges a single notice; elsewhere confirming the reminder ticks both rules
        // at once.
        if (androidPayment) {
            PurchaseNoticeDialog(
                onDismiss = { firstNotice = false },
                onAcknowledge = {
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

/**
 * Wraps PlanOption for the annual plan. The card is disabled while membership is processing, a
 * purchase is starting or a queried payment is pending, and selecting it writes the enum name into
 * the shared plan state.
 */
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
    PlanOption(
        plan = MemberPlan.Annual,
        selected = plan == MemberPlan.Annual,
        state = state.value,
        modifier = modifier,
        enabled = !state.value.processing && !purchaseStarting.value && !locked,
        backendPresentation = compact,
    ) { selectedPlan.value = MemberPlan.Annual.name }
}
/**
 * Lifetime counterpart of annualPlanOption; its enabled rule is the same, so both cards lock and
 * unlock together.
 */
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
        backendPresentation = compact,
    ) { selectedPlan.value = MemberPlan.Lifetime.name }
}
/**
 * Same enabled rule as the plan cards; selecting stores PaymentMethod.Wechat.name, which
 * MembershipScreen parses back with valueOf.
 */
@Composable
private fun wechatPaymentOption(
    method: PaymentMethod,
    locked: Boolean,
    state: State<MembershipState>,
    purchaseStarting: MutableState<Boolean>,
    selectedPaymentMethod: MutableState<String>,
    modifier: Modifier
) {
    PaymentOption(
        method = PaymentMethod.Wechat,
        selected = method == PaymentMethod.Wechat,
        enabled = !state.value.processing && !purchaseStarting.value && !locked,
        modifier = modifier,
    ) { selectedPaymentMethod.value = PaymentMethod.Wechat.name }
}
/**
 * Alipay counterpart of wechatPaymentOption, writing PaymentMethod.Alipay.name into the shared
 * payment state.
 */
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
/**
 * Launches checkRulesAndStart, which is a membership refresh, in the given scope without waiting
 * for it.
 */
private fun rulesButton(scope: CoroutineScope, container: AppContainer) {
    scope.launch { checkRulesAndStart(container) }
}
/**
 * Called when a signed-in non-member presses the main button before the rules are confirmed;
 * simpleNotice, the Android flag, decides between the dialog and the inline rule section.
 */
internal fun requestRuleConfirmation(
    simpleNotice: Boolean,
    scope: CoroutineScope,
    firstNotice: MutableState<Boolean>,
    purchaseMessage: MutableState<String?>,
    showPurchaseRules: MutableState<Boolean>,
    pageScroll: ScrollState
) {
    if (simpleNotice) {
        // The single notice opens as a dialog; firstNotice is only ever raised here.
        firstNotice.value = true
        // Clears any earlier two-rule prompt, since the dialog takes its place.
        purchaseMessage.value = null
    } else {
        // The rules section is expanded so the user can tick both rules and retry.
        showPurchaseRules.value = true
        purchaseMessage.value = "请先勾选购买须知中的扫描规则和退款规则。"
        // Scrolls to maxValue, the end of the scrolling column, where the rules section sits near
        // the bottom.
        scope.launch { pageScroll.animateScrollTo(pageScroll.maxValue) }
    }
}
/**
 * Starts a purchase at most once at a time: purchaseStarting is the guard, and it is handed on to
 * beginPurchase together with ready, noticeAccepted and the state holders it may update.
 */
private fun onPurchaseClicked(
    scope: CoroutineScope,
    purchaseStarting: MutableState<Boolean>,
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    ready: Boolean,
    noticeAccepted: Boolean,
    plan: MemberPlan,
    method: PaymentMethod,
    origin: MemberOrigin,
    walletResults: Boolean,
    purchaseMessage: MutableState<String?>,
    account: State<AccountState>,
    membershipState: State<MembershipState>,
    simpleNotice: Boolean,
    firstNotice: MutableState<Boolean>,
    showPurchaseRules: MutableState<Boolean>,
    pageScroll: ScrollState
) {
    // Ignores repeated taps while a purchase is already starting.
    if (!purchaseStarting.value) {
        // Set before launch rather than inside the coroutine, so a second call in the same frame
        // already sees the flag and does nothing.
        purchaseStarting.value = true
        scope.launch {
            beginPurchase(
                container,
                onNavigate,
                ready,
                noticeAccepted,
                plan,
                method,
                origin,
                walletResults,
                purchaseMessage,
                account,
                membershipState,
                simpleNotice,
                scope,
                firstNotice,
                showPurchaseRules,
                pageScroll,
                purchaseStarting,
            )
        }
    }
}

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
    // navigationBarsPadding and imePadding keep the message, consent line and button above the
    // navigation bar and the keyboard.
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
        // The consent line appears only for non-members and is locked while processing or
        // submitting.
        if (active == null) {
            AgreementConsentLine(
                agreedState.value,
                { agreedState.value = it },
                agreementLinks,
                enabled = !membershipState.value.processing && !submitting.value,
            )
            Spacer(Modifier.height(2.dp))
        }
        // Label priority, first match wins: member (support or 继续使用), payment succeeded, awaiting
        // query, not signed in, purchasable, unavailable. Example: signed in, canPurchase true,
        // payNow false and an offer price of 99 gives "立即开通 · 99".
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
        MemberAction(
            actionText,
            {
                // Click routing follows the label order, except that a signed-out user falls
                // through to onPurchase, as does a signed-in user whose rules are confirmed; after
                // payment success the button is disabled.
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
                            container.membership.refresh()
                        } finally {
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
            shimmer = active == null && canPurchase && !queryResultShown && !paymentSucceeded,
        )
    }
}

/**
 * Radio-style card for one wallet; every method other than Wechat is labelled 支付宝, and the border
 * thickens to 1.5 dp in the primary colour when selected.
 */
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
    // The compact branch returns before any remember or animation call, so that path keeps no
    // motion or interaction state of its own.
    if (backendPresentation) {
        CompactPlanOption(plan, selected, state, modifier, enabled, onClick)
        return
    }
    val offer = state.offers.firstOrNull { it.plan == plan }
    val motionAllowed = memberMotionAllowed()
    // Shared by selectable and memberPressModifier so the press effect tracks this card's own
    // presses; indication is null, so that effect is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // With motion disallowed, snap() applies the colour change at once instead of a 180 ms tween;
    // the border and the check mark follow the same rule.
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
    // Kept as State rather than a value so the check mark reads it inside graphicsLayer.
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
          // backendPresentation is false here because the true case returned above, so
          // planOptionContent always shows the plan label, never the offer name, and PlanPrice
          // leaves out the original price and the 实付 prefix.
          this.planOptionContent(selected, plan, offer, backendPresentation, checkProgress)
        }
    }
}

/**
 * Draws the wallet mark on a white rounded tile; the WeChat image gets a 1 dp inset and Alipay
 * none. contentDescription is null, and in PaymentOption the text beside the icon names the
 * method.
 */
@Composable
fun PaymentBrandIcon(method: PaymentMethod, modifier: Modifier = Modifier.size(27.dp)) {
    Box(
        modifier = modifier.background(Color.White, RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.Center,
    ) {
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

// Content of a single plan option: a selection marker, the plan name and
// summary, and the price. On narrow widths the price moves below the summary.
@Composable
private fun BoxWithConstraintsScope.planOptionContent(
    selected: Boolean,
    plan: MemberPlan,
    offer: MemberOffer?,
    offerEnabled: Boolean,
    animation: State<Float>,
) {
    // Width is divided by fontScale, so larger text narrows the layout sooner. Example: 320 dp at
    // font scale 1.3 gives about 246 dp, below 270, so the price moves under the summary.
    val narrow = maxWidth / LocalDensity.current.fontScale < 270.dp
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The marker circle is filled and outlined in primary when selected, and transparent with
        // an outline colour otherwise.
        Box(
            modifier = Modifier
                .size(20.dp)
                .background(
                    if (selected) MaterialTheme.colorScheme.primary else Color.Transparent,
                    CircleShape,
                )
                .border(
                    1.2.dp,
                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            RecoveryIconView(
                RecoveryIcon.Check,
                Modifier
                    .size(15.dp)
                    .graphicsLayer {
                        // The check fades in and grows from 70% to 100%: at progress 0.5 alpha is
                        // 0.5 and the scale is 0.85.
                        alpha = animation.value
                        scaleX = animation.value * 0.3f + 0.7f
                        scaleY = scaleX
                    },
                MaterialTheme.colorScheme.onPrimary,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The offer's own name is used only when offerEnabled is true and the name is present
            // and not blank; otherwise the plan label.
            val title = if (!offerEnabled || offer == null) {
                plan.label()
            } else {
                offer.name?.takeUnless { it.isBlank() } ?: plan.label()
            }
            Text(
                text = title,
                fontSize = 16.sp,
                lineHeight = 23.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = if (plan == MemberPlan.Annual) "有效期 12 个月" else "长期有效",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                lineHeight = 16.sp,
            )
            // Narrow widths put a left-aligned price inside the text column; wider ones put a
            // right-aligned price after it.
            if (narrow) {
                PlanPrice(
                    plan,
                    offer,
                    MaterialTheme.colorScheme.primary,
                    false,
                    offerEnabled,
                )
            }
        }
        if (!narrow) {
            PlanPrice(
                plan,
                offer,
                MaterialTheme.colorScheme.primary,
                true,
                offerEnabled,
            )
        }
    }
}

// Compact card for one membership plan; its colours follow the selection state.
@Composable private fun CompactPlanOption(
    plan: MemberPlan,
    selected: Boolean,
    state: MembershipState,
    modifier: Modifier,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Shows the plan label, the offer price in the accent colour and the struck original price,
    // all centred.
    val offer = state.offers.firstOrNull { it.plan == plan }
    val motionAllowed = memberMotionAllowed()
    val containerColor by animateColorAsState(
        targetValue = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        animationSpec = if (motionAllowed) tween(180) else snap(),
        label = "套餐背景"
    )
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = containerColor,
        border = BorderStroke(
            width = if (selected) 1.5.dp else 1.dp,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        Column(
            modifier = Modifier
                .selectable(selected = selected, enabled = enabled, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
           Text(text = plan.label(), textAlign = TextAlign.Center, fontWeight = FontWeight.SemiBold
            )
           // 读取中 stands in while no offer has loaded; the original price line then has empty text.
           Text(text = offer?.price ?: "读取中", style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center,
                fontWeight = FontWeight.SemiBold)
           Text(text = offer?.originalPrice ?: "", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                textDecoration = TextDecoration.LineThrough, maxLines = 1)
        }
    }
}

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

        // The 32 dp minimum keeps this row's height when the smaller placeholder text replaces the
        // price.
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
                // softWrap off and a single line keep the price on one baseline-aligned line next
                // to 实付.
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

        // Reserves 16 dp whether or not the line shows. The struck price appears only when it
        // exists and differs from the paid price; for example, price 68 and original 98 show "原价
        // 98".
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            val originalPrice = offer?.originalPrice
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

        Text(
            text = if (plan == MemberPlan.Annual) "有效期 12 个月" else "长期有效 · 一次支付",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Price column used by planOptionContent; gold is the colour for the price line. Without an offer
 * it shows 暂未获取价格 at 12 sp instead of 20 sp.
 */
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
        // With showOriginalPrice the price is prefixed with 实付.
        Text(
            text = offer?.let { if (showOriginalPrice) "实付 ${it.price}" else it.price } ?: "暂未获取价格",
            color = gold,
            fontSize = if (offer != null) 20.sp else 12.sp,
            lineHeight = if (offer != null) 26.sp else 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The original price is shown only when requested, present, and different from the paid
        // price.
        if (offer != null && showOriginalPrice && offer.originalPrice != null && offer.originalPrice != offer.price) {
            Text(
                text = "原价 ${offer.originalPrice}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                textDecoration = TextDecoration.LineThrough,
            )
        }
        // The offer's billingExplanation wins; without an offer or explanation there is a fallback
        // based on the plan.
        Text(
            text = offer?.billingExplanation ?: if (plan == MemberPlan.Annual) "有效期 12 个月" else "一次性付费",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            lineHeight = 16.sp,
        )
    }
}

/**
 * Route entry that forwards the route's origin and plan; initialPlan only seeds the saveable plan
 * state the first time it is created.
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
        initialPlan = route.plan,
    )
}

@Composable
internal fun DetailLine(
    label: String,
    value: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Caption(label)
        Text(text = value, fontSize = 13.sp, lineHeight = 22.sp)
    }
}

/**
 * Serves the orders and restore routes, and any other route falls back to a membership service
 * description.
 */
@Composable
fun MemberAuxiliaryScreen(
    route: AppRoute,
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit
) {
    val membershipState = container.membership.state.collectAsState()
    val privacy by container.privacy.state.collectAsState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Set to true by the copy button and read as the copied confirmation; plain remember, so it
    // resets when the screen leaves composition.
    val expandedOrderId = remember { mutableStateOf(false) }
    // Membership is only refreshed once privacy consent is ready, accepted and not withdrawn.
    LaunchedEffect(container, privacy.ready, privacy.accepted) {
        if (privacy.ready && privacy.accepted && !privacy.withdrawn) {
            try {
                container.membership.refresh()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so leaving the screen still stops the effect.
                throw e
            } catch (e: Exception) {
                // A failed refresh keeps the current membership state.
            }
        }
    }
    // manualServiceOrders switches the order wording to 服务订单, and the content then names each
    // order by its own name, defaulting to 恢复服务.
    val manual = container.restoreConfiguration.manualServiceOrders
    val ordersTitle = if (manual) "服务订单" else "会员订单"
    val title = when (route) {
        AppRoute.MemberRestore -> "恢复购买"
        AppRoute.MemberOrders -> ordersTitle
        else -> "会员服务说明"
    }
    FlowPage(title = title, onBack = onBack, footer = {
        memberSupportContent(onNavigate)
    }) {
        memberAuxiliaryContent(title, route, manual, container, scope, membershipState, clipboard, ordersTitle, expandedOrderId)
    }
}

@Composable
private fun ColumnScope.memberSupportContent(onNavigate: (AppRoute) -> Unit) {
    // Remembered per onNavigate so the button keeps the same lambda across recompositions.
    val onSupport = remember(onNavigate) { { onNavigate(AppRoute.CustomerSupport) } }
    MemberAction("购买帮助", onSupport, Modifier.fillMaxWidth())
}

@Composable
fun MemberSuccessScreen(origin: MemberOrigin, container: AppContainer, onNavigate: (AppRoute) -> Unit, onBack: () -> Unit) {
    val state by container.membership.state.collectAsState()
    container.directoryAccess.state.collectAsState()
    val member = state.entitlement as? MemberEntitlement.Active
    val directoryRestricted = origin == MemberOrigin.ConfirmedDirectoryRestriction
    val iosCustomerSupportOnly = container.platform.kind == PlatformKind.Ios
    FlowPage(
        if (member != null) "会员开通成功" else "购买状态",
        onBack,
        footer = {
            val actionLabel = if (member == null) {
                "联系购买客服"
            } else if (!directoryRestricted && !iosCustomerSupportOnly) {
                if (origin == MemberOrigin.Export) "返回继续导出" else "继续预览"
            } else {
                "联系客服"
            }
            MemberAction(
                actionLabel,
                {
                    if (member != null && !directoryRestricted && !iosCustomerSupportOnly) {
                        container.controller.returnFromMembership()
                    } else {
                        onNavigate(AppRoute.CustomerSupport)
                    }
                },
                Modifier.fillMaxWidth(),
            )
        },
    ) {
        MemberSuccessContent(member, directoryRestricted, iosCustomerSupportOnly, container)
    }
}

@Composable
private fun ColumnScope.memberAuxiliaryContent(title: String, route: AppRoute, restoreMode: Boolean, container: AppContainer, scope: kotlinx.coroutines.CoroutineScope, state: State<MembershipState>, clipboard: ClipboardManager, supportTopic: String, copiedSummary: MutableState<Boolean>) {
    FlowTitle(title)
    when (route) {
        AppRoute.MemberOrders -> {
            if (state.value.orders.isEmpty()) {
                EmptyState(
                    title = if (restoreMode) "暂无本机服务订单" else "暂无本机会员订单",
                    message = "显示这台设备发起的订单。其他设备或旧版购买记录，可凭原订单编号或支付凭证联系客服核对。",
                )
            } else {
                state.value.orders.forEach { order ->
                    FlowCard {
                        // Manual mode uses the order's name or 恢复服务; wallet mode uses the name or
                        // the plan label; otherwise it is always the plan label.
                        val orderName = if (restoreMode) order.name ?: "恢复服务" else if (container.restoreConfiguration.membershipResultFromWallet) order.name ?: order.plan.label() else order.plan.label()
                        Text(orderName, fontWeight = FontWeight.SemiBold)
                        DetailLine("订单编号", order.id)
                        DetailLine("金额", order.amount)
                        DetailLine("状态", order.status)
                        // Copies a multi-line summary headed by supportTopic, such as 会员订单咨询, with
                        // an empty account number when no profile is signed in.
                        TextButton(
                            onClick = {
                                val profile = container.account.state.value.profile
                                clipboard.setText(AnnotatedString("${supportTopic}咨询\n账号：${profile?.userNo.orEmpty()}\n订单：${order.id}\n套餐：$orderName\n金额：${order.amount}\n状态：${order.status}"))
                                copiedSummary.value = true
                            },
                        ) { Text("复制订单信息") }
                    }
                }
            }
            if (copiedSummary.value) InlineStatus("订单信息已复制，可在客服会话中自行粘贴发送。")
            // The manual refresh appears only in member order mode without wallet results while a
            // payment is pending, and is disabled during processing.
            if (!restoreMode && !container.restoreConfiguration.membershipResultFromWallet && state.value.pendingPayment) OutlinedButton(onClick = { scope.launch { container.membership.refresh() } }, enabled = !state.value.processing, modifier = Modifier.fillMaxWidth()) { Text("刷新支付结果") }
            state.value.message?.let { InlineStatus(it) }
            Caption(if (container.restoreConfiguration.membershipResultFromWallet) "支付结果根据微信或支付宝返回显示，会员权益自动向服务器同步。" else "保存需求草稿不会创建订单。支付 SDK 返回仅触发查询，“已支付”以服务器核验为准；请勿重复付款。")
        }
        AppRoute.MemberRestore -> {
            FlowCard {
                Text("恢复购买不会创建新订单，也不会扣费。提交正式服务时再选择恢复服务、线上拓展或双机并行。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Passed enabled = false with an empty click, so the restore action cannot be pressed.
            MemberAction("暂未开放恢复购买", {}, Modifier.fillMaxWidth(), false)
        }
        else -> {
            MemberBenefitTiles(localExport = container.platform.kind != PlatformKind.Ios)
            FlowCard {
                Text("开通采用单据驱动：选择价格后自动创建待支付订单。真实通道需要先确认渠道资质、会员密钥、回调地址和退款规则。", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Re-reads offers, entitlement and any pending order, so the rules are checked against them. */
private suspend fun checkRulesAndStart(container: AppContainer) {
    container.membership.refresh()
}
