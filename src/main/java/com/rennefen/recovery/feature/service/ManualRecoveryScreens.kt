/*
 * Builds the Compose screens for the manual photo and video recovery service: a home page with
 * item cards, a multi-select request form backed by a stored draft, and a membership purchase
 * screen. The request form keeps its state in MutableState holders owned by the caller.
 * startManualRequestSave checks and marks the saving flag, then launches saveManualRequest, which
 * writes a ManualRecoveryDraft through container.manualRecoveryRequest, navigates to the request
 * summary and clears the flag whatever the outcome. IosServiceMembershipScreen collects
 * membership, account and privacy state from the container and refreshes the session once privacy
 * is accepted and the page is active. It passes shared busy, plan, method and message holders to
 * its footer and body, whose actions set the processing flag and then launch the offer read or the
 * payment in the screen's coroutine scope.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.app.LocalPageActive
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.MembershipPaymentStatus
import com.rennefen.recovery.core.product.MembershipState
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.core.support.ManualRecoveryDraft
import com.rennefen.recovery.core.support.RecoveryItem
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.AdaptivePair
import com.rennefen.recovery.design.components.AgreementConsentLine
import com.rennefen.recovery.design.components.AgreementLink
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.ChoiceIndicator
import com.rennefen.recovery.design.components.CompanyFoot
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.HeroSurface
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.IosPaymentBrandIcon
import com.rennefen.recovery.design.components.IosRecoveryItemIcon
import com.rennefen.recovery.design.components.IosServiceIntro
import com.rennefen.recovery.design.components.IosServicePage
import com.rennefen.recovery.design.components.IosServiceRow
import com.rennefen.recovery.design.components.IosServiceSection
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.design.components.iosServiceTitle
import com.rennefen.recovery.design.components.rememberAgreementAction
import com.rennefen.recovery.feature.membership.readMembershipState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads every form holder at call time, so edits made after the launch but before this runs are
 * included. The selection list becomes a set, which collapses any duplicate names. It stores the
 * draft and then navigates to RequestSummary. Any failure other than cancellation, in either step,
 * leaves the user on the form with the same retry message.
 */
private suspend fun saveManualRequest(
    container: AppContainer,
    navigate: (AppRoute) -> Unit,
    selected: MutableState<List<String>>,
    lostWhen: MutableState<String>,
    backup: MutableState<String>,
    description: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        container.manualRecoveryRequest.save(
            ManualRecoveryDraft(
                items = selected.value.toSet(),
                lostWhen = lostWhen.value,
                backup = backup.value,
                description = description.value,
            ),
        )
        // Navigation is only attempted once the draft is stored. A failure here therefore shows
        // the save-error message even though the draft was written.
        try {
            navigate(AppRoute.RequestSummary)
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation still propagates instead of being reported
            // as a save error; kotlinx.coroutines' CancellationException is this same JVM class.
            throw error
        } catch (_: Exception) {
            error.value = "草稿未能保存，请重试。"
        }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        error.value = "草稿未能保存，请重试。"
    } finally {
        // The flag is cleared on success, on failure and on cancellation alike, so the save guard
        // in startManualRequestSave never stays locked.
        saving.value = false
    }
}

// Save button of ManualRequestScreen: the guarded launch of saveManualRequest.
internal fun startManualRequestSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    selected: MutableState<List<String>>,
    container: AppContainer,
    navigate: (AppRoute) -> Unit,
    lostWhen: MutableState<String>,
    backup: MutableState<String>,
    description: MutableState<String>,
    error: MutableState<String?>,
) {
    // Guard against a second save while one is running, against saving before the draft has
    // loaded, and against an empty selection.
    if (saving.value || !loaded.value || selected.value.isEmpty()) return
    // The flag is set synchronously before the coroutine starts. A second tap arriving before the
    // launch runs therefore hits the guard above.
    saving.value = true
    scope.launch { saveManualRequest(container, navigate, selected, lostWhen, backup, description, error, saving) }
}

/**
 * Writes an empty draft to storage first and resets the in-memory draft and the copied flag only
 * after that succeeds, so the screen never shows a cleared draft that is still stored. On failure
 * both holders keep their values and only the error text is set. A successful clear does not reset
 * an earlier error message.
 */
internal suspend fun clearRequestSummaryDraft(
    container: AppContainer,
    draft: MutableState<ManualRecoveryDraft?>,
    copied: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    try {
        container.manualRecoveryRequest.save(ManualRecoveryDraft())
        draft.value = ManualRecoveryDraft()
        copied.value = false
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        error.value = "草稿未能清空，请重试。"
    }
}

// Photo and video recovery home page, with a link to customer support.
@Composable
fun ManualServiceHome(onNavigate: (AppRoute) -> Unit) {
    // The action lambda is remembered with onNavigate as the key, so it keeps the same identity
    // across recompositions until the callback itself changes.
    IosServicePage(
        title = "照片视频恢复",
        action = "客服",
        onAction = remember(onNavigate) { { onNavigate(AppRoute.CustomerSupport) } },
    ) {
        ManualServiceHomeContent(onNavigate)
    }
}

// Page content of the manual service home screen.
@Composable
fun ColumnScope.ManualServiceHomeContent(go: (AppRoute) -> Unit) {
    HeroSurface(contentPadding = PaddingValues(16.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Width is divided by the font scale so that large text counts as narrower space. For
            // example, 360dp at fontScale 1.3 gives about 277dp, which is under 300, so only the
            // icon is drawn and the experience line is left out.
            val veryNarrow = maxWidth / LocalDensity.current.fontScale < 300.dp
            if (veryNarrow) {
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    RecoveryIconView(RecoveryIcon.Headset, Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
                        RecoveryIconView(RecoveryIcon.Headset, Modifier.size(30.dp), tint = MaterialTheme.colorScheme.primary)
                    }
                    Spacer(Modifier.size(12.dp))
                    Text("28 年+ 数据恢复服务经验", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "提供照片、视频、微信数据及文档恢复协助，根据设备与备份情况评估处理方案。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(14.dp))
        // Opens the request form with no preselected item, unlike the item cards, which pass their
        // item name.
        PrimaryActionButton("开始恢复", { go(AppRoute.ManualRequest()) }, Modifier.fillMaxWidth())
        Text(
            "服务需要自备电脑，恢复结果取决于数据状态及可用备份。",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
    }

    // The section's trailing action also opens the request form without a preselection.
    IosServiceSection("恢复项目", "全部项目", { go(AppRoute.ManualRequest()) }) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Narrow widths (scaled by font size) get one card per row, otherwise two.
            val singleColumn = maxWidth / LocalDensity.current.fontScale < 320.dp
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (singleColumn) {
                    RecoveryItem.entries.forEach { item ->
                        ServiceItemCard(item, Modifier.fillMaxWidth(), go)
                    }
                } else {
                    // The eight RecoveryItem entries handled by ServiceItemCard's exhaustive when
                    // give four rows of two.
                    RecoveryItem.entries.chunked(2).forEach { row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { item ->
                                ServiceItemCard(
                                    item,
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight(),
                                    go,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Pre-check links lead to the scene guide and to saved plans before the user files a manual
    // request.
    IosServiceSection("恢复前先排查") {
        SettingsGroup {
            IosServiceRow(
                "恢复排查指引",
                { go(AppRoute.RecoveryScenes) },
                "检查最近删除、iCloud、微信及已有备份",
                RecoveryIcon.Book,
                showDivider = true,
            )
            IosServiceRow(
                "我的排查记录",
                { go(AppRoute.RecoveryPlans) },
                "继续已保存的恢复排查步骤",
                RecoveryIcon.History,
            )
        }
    }

    IosServiceSection("服务流程") {
        ComposableSingletonsManualRecoveryScreensKt.iosServiceSectionContent(this)
    }

    IosServiceSection("辅助工具") {
        SettingsGroup {
            IosServiceRow(
                "本机照片与视频工具",
                { go(AppRoute.Services) },
                "照片压缩、格式转换、视频取帧与原文件导出",
                RecoveryIcon.Settings,
            )
        }
        // Explains that the local tools only work on files the user picks.
        Caption("本机工具免费使用，处理你主动选择的已有文件。")
    }

    Caption(
        "本 App 不扫描 iPhone 已删除区域，无法直接读取其他应用的私有聊天数据。能否恢复取决于原内容、设备及备份情况。",
    )
    CompanyFoot()
}

// This part of the file holds the service item card: a tappable surface that shows one
// recovery item with its icon, its title and a short description line.
@Composable
private fun ServiceItemCard(item: RecoveryItem, modifier: Modifier, onNavigate: (AppRoute) -> Unit) {
    // The when has no else branch, so adding a RecoveryItem entry will not compile until it gets a
    // label here.
    val label = when (item) {
        RecoveryItem.Photos -> "相册图片与备份"
        RecoveryItem.Videos -> "拍摄与保存视频"
        RecoveryItem.WechatPhotos -> "聊天图片与原图"
        RecoveryItem.WechatVideos -> "聊天视频与附件"
        RecoveryItem.Chats -> "文字与聊天附件"
        RecoveryItem.Documents -> "PDF、Office 文档"
        RecoveryItem.Audio -> "录音与音频文件"
        RecoveryItem.Other -> "通讯录、备忘录等"
    }
    // Passes the item's enum name, the same string form the request form keeps in its selection
    // list, so that screen can preselect this item.
    Surface(
        onClick = { onNavigate(AppRoute.ManualRequest(item.name)) },
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        // The 78dp minimum keeps single-line and two-line cards at a common baseline height.
        Row(
            modifier = Modifier
                .heightIn(min = 78.dp)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IosRecoveryItemIcon(item)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(item.iosServiceTitle(), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 18.sp)
            }
        }
    }
}

/**
 * Draws the item toggles and the details form only once loaded is true. Before that it shows a
 * spinner while error is null, otherwise a retry button. Retry only increments retryCount; whoever
 * observes that counter has to restart the load. The selection holds enum names, and every control
 * is disabled while submitting is true.
 */
@Composable
fun ColumnScope.manualRequestFlowPage(
    loaded: MutableState<Boolean>,
    error: MutableState<String?>,
    retryCount: MutableState<Int>,
    selected: MutableState<List<String>>,
    submitting: MutableState<Boolean>,
    casePlaytime: MutableState<String>,
    caseOrder: MutableState<String>,
    caseHistory: MutableState<String>,
) {
    IosServiceIntro("选择恢复项目", "可选择多个项目，查看对应的处理条件后补充丢失情况。")
    if (loaded.value) {
        RecoveryItem.entries.forEach { item ->
            val checked = selected.value.contains(item.name)
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surface,
                border = if (checked) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else null,
            ) {
                // The whole card is the checkbox target. A checked card only receives false, so
                // this path never adds a name twice. List minus removes the first match, and the
                // list keeps tap order rather than enum order.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = checked,
                            enabled = !submitting.value,
                            role = Role.Checkbox,
                        ) { selected.value = if (it) selected.value + item.name else selected.value - item.name }
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        IosRecoveryItemIcon(item)
                        Column(
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(item.iosServiceTitle(), fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 23.sp)
                            Text(item.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 20.sp)
                        }
                        ChoiceIndicator(checked)
                    }
                    // The item's handling condition is only shown after the item is chosen.
                    if (checked) {
                        Text(item.condition, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 21.sp)
                    }
                }
            }
        }
        FlowCard {
            manualRequestFlowCardContent(
                casePlaytime = casePlaytime,
                caseOrder = caseOrder,
                isBusy = submitting,
                caseHistory = caseHistory,
            )
        }
    } else {
        // A non-null error switches the unloaded state from spinner to retry button. Resetting
        // error to null is left to the loading code.
        if (error.value == null) CircularProgressIndicator(modifier = Modifier.size(24.dp))
        else {
            TextButton(
                onClick = {
                    retryCount.value = retryCount.value + 1
                },
            ) { Text("重试") }
        }
    }
}

// Request form: when the content was lost, the backup situation and an optional note.
@Composable
private fun ColumnScope.manualRequestFlowCardContent(
    casePlaytime: MutableState<String>,
    caseOrder: MutableState<String>,
    isBusy: MutableState<Boolean>,
    caseHistory: MutableState<String>,
) {
    // Each chip group is single choice: tapping stores that chip's label string itself in the
    // holder. Tapping the selected chip again keeps it selected, so there is no way back to an
    // empty choice here.
    Text("丢失时间", fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("最近 7 天", "一个月内", "更早", "不确定").forEach { label ->
            FilterChip(selected = casePlaytime.value == label, onClick = { casePlaytime.value = label }, label = { Text(label) }, enabled = !isBusy.value)
        }
    }
    Text("备份情况", fontWeight = FontWeight.SemiBold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The backup holder likewise stores the visible label text.
        listOf("有 iCloud 备份", "有电脑备份", "没有备份", "不确定").forEach { label ->
            FilterChip(selected = caseOrder.value == label, onClick = { caseOrder.value = label }, label = { Text(label) }, enabled = !isBusy.value)
        }
    }
    // The stored draft takes at most 600 characters, so longer input is cut here.
    OutlinedTextField(
        value = caseHistory.value,
        onValueChange = { caseHistory.value = it.take(600) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isBusy.value,
        label = ComposableSingletonsManualRecoveryScreensKt.supplementNoteLabel,
        placeholder = ComposableSingletonsManualRecoveryScreensKt.supplementExampleText,
        minLines = 3,
    )
}

/**
 * Hosts the purchase flow. Plan and method selections survive recreation, processing and message
 * do not, and a privacy withdrawal resets the pending confirmation. The footer decides between the
 * read, pay and success buttons, and the body draws the plan and method pickers.
 */
@Composable
fun IosServiceMembershipScreen(
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
) {
    // The State object is kept, not only its delegated value, so that children can read the latest
    // membership snapshot themselves.
    val membershipState = container.membership.state.collectAsState()
    val membership by membershipState
    val account by container.account.state.collectAsState()
    val privacy by container.privacy.state.collectAsState()
    // Plan and payment method are saved by enum name.
    val planNameState = rememberSaveable { mutableStateOf("Annual") }
    val planName by planNameState
    val methodNameState = rememberSaveable { mutableStateOf("Alipay") }
    val methodName by methodNameState
    // Keyed on withdrawalRevision: when privacy consent is withdrawn and the revision changes, a
    // new false value is created, so the purchase agreement has to be confirmed again.
    val pendingConfirmState = rememberSaveable(privacy.withdrawalRevision) { mutableStateOf(false) }
    var pendingConfirm by pendingConfirmState
    // Plain remember is used here, so after the screen is recreated processing starts again as
    // false and message as null.
    val processingState = remember { mutableStateOf(false) }
    val processing by processingState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val scope = rememberCoroutineScope()
    val active = membership.entitlement as? MemberEntitlement.Active
    // valueOf throws on an unknown name. In this file the holders are only set to "Annual",
    // "Lifetime" or a PaymentMethod's own name.
    val plan = MemberPlan.valueOf(planName)
    val method = PaymentMethod.valueOf(methodName)
    // Null when the loaded offers contain nothing for the chosen plan. The footer then shows the
    // load-offers button instead of pay.
    val offer = membership.offers.firstOrNull { it.plan == plan }
    val supportedPayments = container.nativeCommerce.supportedPayments
    // Any one of the three sources being busy disables every control on the page.
    val busy = processing || membership.processing || account.busy
    val enabled = !busy
    val agreementLinks = listOf(
        AgreementLink("服务协议") { onNavigate(AppRoute.MemberTerms) },
        AgreementLink("用户协议") { onNavigate(AppRoute.Legal(LegalType.Terms)) },
        AgreementLink("隐私政策") { onNavigate(AppRoute.Legal(LegalType.Privacy)) },
    )
    // The consent shown for reading offers follows privacy.accepted, and drop(1) leaves out the
    // service agreement, so only the user agreement and the privacy policy are linked.
    val purchaseAgreement = rememberAgreementAction(
        accepted = privacy.accepted,
        onAcceptedChange = {},
        links = agreementLinks.drop(1),
        actionLabel = "读取服务方案",
        enabled = enabled,
        resetToken = privacy.withdrawalRevision,
    ) { purchaseAgreementAction(scope, processingState, messageState, container) }
    // Acceptance here follows pendingConfirm, which the change callback can only set to true. If
    // no offer exists for the plan, the action does nothing.
    val purchase = rememberAgreementAction(
        accepted = pendingConfirm,
        onAcceptedChange = { pendingConfirm = true },
        links = agreementLinks,
        actionLabel = "购买恢复服务",
        enabled = enabled,
        resetToken = privacy.withdrawalRevision,
    ) { offer?.let { purchaseAction(scope, processingState, container, it, plan, method, messageState) } }
    val pageActive = LocalPageActive.current
    // Reruns when the container, readiness, acceptance or page activity changes, and does nothing
    // while the page is inactive or privacy is not ready, not accepted or withdrawn.
    // restoreSession runs before refresh; if it throws, refresh is skipped and the retry message
    // is shown.
    LaunchedEffect(container, privacy.ready, privacy.accepted, pageActive) {
        if (!pageActive || !privacy.ready || !privacy.accepted || privacy.withdrawn) return@LaunchedEffect
        try {
            container.account.restoreSession()
            container.membership.refresh()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            message = "会员信息暂时无法读取，请重试。"
        }
    }
    // busy is passed as the footer's first argument, which that function receives as embedded.
    FlowPage(
        title = "恢复服务",
        onBack = onBack,
        footer = {
            MembershipFlowContent(busy, active, offer, purchaseAgreement, pendingConfirmState, agreementLinks, purchase, supportedPayments, method, membershipState, messageState)
        },
    ) {
        // The body receives the selection holders themselves, so plan and method taps write back
        // into this screen's saved state.
        iosServiceMembershipContent(active, offer, busy, planNameState, membershipState, supportedPayments, method, methodNameState, onNavigate)
    }
}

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

private fun setErrorMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Chooses the footer from entitlement and payment status. With no active entitlement and no
 * Success status, a missing offer gives a read button, and a present offer gives a consent line
 * plus a pay-or-reload button. Otherwise a disabled success button is shown. embedded carries the
 * busy flag.
 */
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
    // The error line is hidden while busy. Its text comes from the local purchase error first,
    // then the state's message, then unavailableReason.
    if (!embedded && currentActive == null && readMembershipState(state).paymentStatus != MembershipPaymentStatus.Success) {
        val visibleOfferError = readErrorMessage(purchaseError)
            ?: readMembershipState(state).message
            ?: readMembershipState(state).unavailableReason
        visibleOfferError?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 20.sp)
        }
    }
    if (currentActive == null && readMembershipState(state).paymentStatus != MembershipPaymentStatus.Success) {
        if (offer == null) {
            // While busy, the button shows its loading text and is disabled, so a second read
            // cannot start.
            PrimaryActionButton(
                text = if (embedded) "正在读取…" else "读取套餐与价格",
                onClick = onRead,
                modifier = Modifier.fillMaxWidth(),
                enabled = !embedded,
            )
        } else {
            AgreementConsentLine(
                checked = readAgreementChecked(agreementChecked),
                onChecked = { setAgreementChecked(agreementChecked, it) },
                links = agreementText,
                enabled = !embedded,
            )
            // With unavailableReason set, the same button reloads offers instead of paying.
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
        // Shown once an entitlement is active or the payment status is Success, with a no-op click
        // and disabled.
        PrimaryActionButton(text = "成功", onClick = {}, modifier = Modifier.fillMaxWidth(), enabled = false)
    }
}

// Marks the screen busy, clears the previous error and loads the offers in the background.
private fun purchaseAgreementAction(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    purchaseError: MutableState<String?>,
    container: AppContainer,
) {
    // Setting busy before the launch disables the buttons in the same frame as the tap.
    setPurchasing(state, true)
    setErrorMessage(purchaseError, null)
    scope.launch {
        // It sets the error on failure and releases the busy flag after both success and failure.
        readMembershipOffers(container, purchaseError, state)
    }
}

// Marks the screen busy and pays for the selected plan in the background.
private fun purchaseAction(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    container: AppContainer,
    offer: MemberOffer,
    selected: MemberPlan,
    primitive: PaymentMethod,
    purchaseError: MutableState<String?>,
) {
    setPurchasing(state, true)
    // purchaseMembership gets the busy holder and the message holder, so this function leaves the
    // busy flag set.
    scope.launch {
        purchaseMembership(container, offer, selected, primitive, purchaseError, state)
    }
}

// Membership service body: the intro, the plan choice, the payment method picker,
// the service cards and the legal links.
@Composable
private fun ColumnScope.iosServiceMembershipContent(active: MemberEntitlement.Active?, offer: MemberOffer?, busy: Boolean, selectedPlan: MutableState<String>, membership: State<MembershipState>, methods: Set<PaymentMethod>, method: PaymentMethod, selectedPaymentMethod: MutableState<String>, navigate: (AppRoute) -> Unit) {
    // The title switches once an entitlement is active, and the plan and payment pickers are then
    // replaced by the validity label.
    IosServiceIntro(if (active != null) "会员权益" else "人工恢复服务", "服务费用包含人工恢复协助，无需另付人工服务费。")
    InlineStatus("本服务需要自备电脑。下单后联系客服获取电脑端教程、软件操作指导或远程协助，具体以所选服务说明为准；不会在 iPhone 内自动恢复数据。")
    // Taps are ignored while busy. A plan is stored as its enum name, which ServicePlanOption
    // compares with plan.name to draw the highlight.
    if (active != null) InlineStatus(active.validityLabel) else AdaptivePair(primary = { ServicePlanOption(MemberPlan.Annual, selectedPlan.value, membership.value, it) { if (!busy) selectedPlan.value = "Annual" } }, secondary = { ServicePlanOption(MemberPlan.Lifetime, selectedPlan.value, membership.value, it) { if (!busy) selectedPlan.value = "Lifetime" } }, equalHeight = true)
    if (active == null) {
        FlowCard {
            Text("支付方式", fontWeight = FontWeight.SemiBold)
            // A row is disabled when its method is not supported or the page is busy, and an
            // unsupported row shows a caption. The default Alipay may itself be unsupported; the
            // pay button then stays disabled.
            listOf(PaymentMethod.Alipay, PaymentMethod.Wechat).forEach { item -> val enabled = item in methods; Row(Modifier.fillMaxWidth().toggleable(method == item, enabled && !busy, Role.RadioButton) { selectedPaymentMethod.value = item.name }.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { IosPaymentBrandIcon(item); Text(if (item == PaymentMethod.Alipay) "支付宝" else "微信支付", Modifier.weight(1f), fontSize = 14.sp); if (!enabled) Caption("当前不可用"); ChoiceIndicator(method == item) } }
        }
        // The one-time-payment note only appears once an offer for the chosen plan exists.
        offer?.let { Caption("一次支付 · 不自动续费") }
    }
    // Static description of what the service covers and its limits.
    FlowCard { Text("服务范围"); listOf("识别可能存在的文件系统、加密或覆盖风险", "提供文件恢复协助", "提供预览与导出建议", "支持安装指导与故障排查", "不保证所有文件一定可恢复").forEach { Caption(it) } }
    FlowCard { Text("适合场景"); listOf("找不到重要文件", "需要文件恢复建议", "希望获得安装或恢复指导").forEach { Caption(it) } }
    // Legal links go through the same navigate callback as the footer's agreement links.
    SettingsGroup { ActionRow("会员服务协议", onClick = { navigate(AppRoute.MemberTerms) }, icon = RecoveryIcon.Book, showDivider = true); ActionRow("隐私政策", onClick = { navigate(AppRoute.Legal(LegalType.Privacy)) }, icon = RecoveryIcon.Privacy) }
}

// Plan option card: the card is only clickable when the plan's offer is ready,
// and the selected plan (matched by name) is drawn highlighted with a border.
@Composable
private fun ServicePlanOption(
    plan: MemberPlan,
    selected: String,
    state: MembershipState,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // enabled is true only when an offer exists and is ready, so a missing offer and an unready
    // offer both disable the card.
    val offer = state.offers.firstOrNull { it.plan == plan }
    val enabled = offer?.ready == true
    val shape = RoundedCornerShape(18.dp)
    // Selection is compared by enum name, matching the strings written when a plan card is tapped.
    val container = if (selected == plan.name) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surface
    }
    val border = if (selected == plan.name) {
        BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary)
    } else {
        null
    }
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        color = container,
        border = border
    ) {
        // The card passes the looked-up offer, so it is looked up once per composition for both
        // the enabled check and the content.
        ServicePlanOptionContent(offer, state)
    }
}

// Content of a service plan option: the plan name, then either the paid and
// original price or a notice that the price is unavailable.
@Composable
internal fun ServicePlanOptionContent(
    offer: MemberOffer?,
    state: MembershipState,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            offer?.name?.takeIf { it.isNotBlank() } ?: "服务套餐",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        // No offers at all means prices have not been read yet. Offers that exist without this
        // plan mean the plan is not open.
        if (offer == null) {
            Text(
                if (state.offers.isEmpty()) "价格暂未读取" else "暂未开放",
                fontSize = 14.sp,
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        "实付",
                        modifier = Modifier.alignByBaseline(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Text(
                        offer.price,
                        modifier = Modifier.alignByBaseline(),
                        fontSize = 25.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 32.sp,
                    )
                }
                // The struck-through original price only appears when it is present and differs
                // from the paid price; equal strings hide the row.
                offer.originalPrice?.takeIf { it != offer.price }?.let { originalPrice ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        Text(
                            "原价",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                        Text(
                            originalPrice,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            textDecoration = TextDecoration.LineThrough,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Writes the value straight into the holder without validation, like the other setters that
 * follow.
 */
internal fun ManualRequestScreenSetSelected(
    state: androidx.compose.runtime.MutableState<List<String>>,
    value: List<String>,
) {
    state.value = value
}

internal fun ManualRequestScreenSetLostWhen(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

internal fun ManualRequestScreenSetBackup(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

internal fun ManualRequestScreenSetDescription(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

internal fun ManualRequestScreenSetError(
    state: androidx.compose.runtime.MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun RequestSummaryScreenSetDraft(
    state: androidx.compose.runtime.MutableState<com.rennefen.recovery.core.support.ManualRecoveryDraft>,
    value: com.rennefen.recovery.core.support.ManualRecoveryDraft,
) {
    state.value = value
}

private fun RequestSummaryScreenSetText(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

/**
 * Returns the current snapshot of the collected membership state; the two readers below do the
 * same for account and privacy state.
 */
private fun IosServiceMembershipScreenMembership(
    state: androidx.compose.runtime.State<com.rennefen.recovery.core.product.MembershipState>,
): com.rennefen.recovery.core.product.MembershipState = state.value

private fun IosServiceMembershipScreenAccount(
    state: androidx.compose.runtime.State<com.rennefen.recovery.core.product.AccountState>,
): com.rennefen.recovery.core.product.AccountState = state.value

private fun IosServiceMembershipScreenPrivacy(
    state: androidx.compose.runtime.State<com.rennefen.recovery.core.maintenance.PrivacyAuthorizationState>,
): com.rennefen.recovery.core.maintenance.PrivacyAuthorizationState = state.value

private fun IosServiceMembershipScreenSetText5(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun IosServiceMembershipScreenSetText8(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}

private fun IosServiceMembershipScreenSetText17(
    state: androidx.compose.runtime.MutableState<String>,
    value: String,
) {
    state.value = value
}
