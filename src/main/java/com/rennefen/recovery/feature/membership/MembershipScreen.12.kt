package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.MembershipState
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.EmptyState
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.FlowTitle
import com.rennefen.recovery.design.components.InlineStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MemberSuccessScreen(origin: MemberOrigin, container: AppContainer, onNavigate: (AppRoute) -> Unit, onBack: () -> Unit) {
    val state by container.membership.state.collectAsState()
    container.directoryAccess.state.collectAsState()
    val member = state.entitlement as? MemberEntitlement.Active
    val directoryRestricted = origin == MemberOrigin.ConfirmedDirectoryRestriction
    // On iOS every outcome, including a successful purchase, routes to customer support.
    val iosCustomerSupportOnly = container.platform.kind == PlatformKind.Ios
    FlowPage(
        if (member != null) "会员开通成功" else "购买状态",
        onBack,
        bottomBar = {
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
                    // Mirrors the label branches above, so an active member on a non-restricted
                    // origin outside iOS returns to the interrupted flow and every other case goes
                    // to customer support. Change both together or the label will not match the
                    // action.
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
        memberSuccessSummary(member, directoryRestricted, iosCustomerSupportOnly, container, this)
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
                        // Restore orders fall back to a fixed service name. Wallet-driven results
                        // prefer the order's own name over the plan label, and otherwise only the
                        // plan label is shown.
                        val orderName = if (restoreMode) order.name ?: "恢复服务" else if (container.restoreConfiguration.membershipResultFromWallet) order.name ?: order.plan.label() else order.plan.label()
                        Text(orderName, fontWeight = FontWeight.SemiBold)
                        DetailLine("订单编号", order.id)
                        DetailLine("金额", order.amount)
                        DetailLine("状态", order.status)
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
            // One flag serves every order card, so after any copy the notice stays until the
            // caller resets the state.
            if (copiedSummary.value) InlineStatus("订单信息已复制，可在客服会话中自行粘贴发送。")
            // The manual refresh shows only for member orders whose result comes from the server
            // and that still await payment. It is disabled while processing, so taps cannot start
            // overlapping refreshes.
            if (!restoreMode && !container.restoreConfiguration.membershipResultFromWallet && state.value.pendingPayment) OutlinedButton(onClick = { scope.launch { container.membership.refresh() } }, enabled = !state.value.processing, modifier = Modifier.fillMaxWidth()) { Text("刷新支付结果") }
            state.value.message?.let { InlineStatus(it) }
            Caption(if (container.restoreConfiguration.membershipResultFromWallet) "支付结果根据微信或支付宝返回显示，会员权益自动向服务器同步。" else "保存需求草稿不会创建订单。支付 SDK 返回仅触发查询，“已支付”以服务器核验为准；请勿重复付款。")
        }
        AppRoute.MemberRestore -> {
            FlowCard {
                Text("恢复购买不会创建新订单，也不会扣费。提交正式服务时再选择恢复服务、线上拓展或双机并行。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Passed as disabled with an empty action, so restore cannot be triggered from here.
            MemberAction("暂未开放恢复购买", {}, Modifier.fillMaxWidth(), false)
        }
        else -> {
            // The directory guide tile is hidden on iOS, matching the support-only handling there.
            MemberBenefitTiles(showDirectoryGuide = container.platform.kind != PlatformKind.Ios)
            FlowCard {
                Text("开通采用单据驱动：选择价格后自动创建待支付订单。真实通道需要先确认渠道资质、会员密钥、回调地址和退款规则。", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
