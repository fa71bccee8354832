/*
 * Builds the personal tab titled "我的" as one service page: a membership card, a strip of three
 * shortcuts, a support group, a settings section and a company footer. IosMyScreen keeps no state
 * of its own; it reads MyUiState plus the optional appVersion and serviceOrders, and sends every
 * tap through the single onNavigate callback as an AppRoute. IosMembershipCard gets the same
 * serviceOrders list and picks its title, subtitle and button text from it before looking at the
 * entitlement. Any non-null serviceOrders, even an empty list, switches the card and the order
 * shortcut from membership wording to service-order wording.
 */
package com.rennefen.recovery.feature.my

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.app.Appearance
import com.rennefen.recovery.app.MyUiState
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOrder
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.design.RecoveryColors
import com.rennefen.recovery.design.components.CompanyFoot
import com.rennefen.recovery.design.components.IosServiceLayout
import com.rennefen.recovery.design.components.IosServicePage
import com.rennefen.recovery.design.components.IosServiceRow
import com.rennefen.recovery.design.components.IosServiceSection
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView
import com.rennefen.recovery.design.components.SettingsGroup
import com.rennefen.recovery.resources.Res
import com.rennefen.recovery.resources.support_after_sales
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun IosMyScreen(
    state: MyUiState,
    onNavigate: (AppRoute) -> Unit,
    modifier: Modifier = Modifier,
    appVersion: String? = null,
    serviceOrders: List<MemberOrder>? = null,
) {
    // This `when` is used as a value and has no else branch, so it must cover every Appearance
    // value; adding a new one fails to compile here until it gets a label. The label is shown as
    // trailing text on the appearance settings row.
    val appearanceLabel = when (state.appearance) {
        Appearance.System -> "跟随系统"
        Appearance.Light -> "浅色"
        Appearance.Dark -> "深色"
    }

    IosServicePage(
        title = "我的",
        modifier = modifier,
    ) {
        // Tapping the card opens the order list only when at least one order has status "已支付". A
        // null list, an empty list, or a list with no paid order goes to Membership() instead.
        // This paid check repeats hasPaidOrder inside the card, so the two must change together.
        IosMembershipCard(
            entitlement = state.entitlement,
            signedIn = state.account.profile != null,
            serviceOrders = serviceOrders,
            onOpen = {
                if (serviceOrders != null && serviceOrders.any { it.status == "已支付" }) {
                    onNavigate(AppRoute.MemberOrders)
                } else {
                    onNavigate(AppRoute.Membership())
                }
            },
        )

        Surface(
            shape = RoundedCornerShape(IosServiceLayout.radius),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // BoxWithConstraints supplies maxWidth, the space the shortcut strip actually gets, so
            // the layout choice below can depend on it.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Large font scales make the width effectively narrower, so fall back to a vertical list.
                val fontScale = LocalDensity.current.fontScale
                // This is the minimum font-adjusted width, in dp, at which the three shortcuts are
                // laid out side by side.
                val fivePlusAxisDp = 280.dp
                // The available width is divided by the font scale before comparing. For example,
                // 320dp at scale 1.0 stays at 320, which is not below 280, so the shortcuts form a
                // row. The same 320dp at scale 1.3 becomes about 246, which is below 280, so they
                // fall back to the column.
                val widthTooTight = maxWidth / fontScale < fivePlusAxisDp
                // Both layouts draw from this one list. Only the middle label depends on whether
                // serviceOrders is null; that shortcut opens MemberOrders either way.
                val shortcutItems = listOf(
                    Triple(RecoveryIcon.Document, "恢复需求", AppRoute.RequestSummary),
                    Triple(RecoveryIcon.Crown, if (serviceOrders != null) "服务订单" else "会员订单", AppRoute.MemberOrders),
                    Triple(RecoveryIcon.History, "排查记录", AppRoute.RecoveryPlans),
                )
                if (widthTooTight) {
                    Column {
                        // Every row except the last draws a divider, so with three items only
                        // indexes 0 and 1 get one.
                        shortcutItems.forEachIndexed { index, (icon, label, route) ->
                            IosServiceRow(
                                title = label,
                                onClick = { onNavigate(route) },
                                leadingIcon = icon,
                                showDivider = index < shortcutItems.lastIndex,
                            )
                        }
                    }
                } else {
                    // Each tile gets weight 1f, so the three shortcuts share the width equally.
                    // heightIn gives every tile the same minimum height, even when a label wraps.
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        val shortcuts = shortcutItems
                        shortcuts.forEach { (icon, label, route) ->
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable(role = Role.Button) { onNavigate(route) }
                                    .heightIn(min = 82.dp)
                                    .padding(horizontal = 4.dp, vertical = 14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                RecoveryIconView(icon, Modifier.size(23.dp))
                                Text(label, fontSize = 12.sp, lineHeight = 19.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }
            }
        }

        // The contact row here and the feedback row under settings both navigate to
        // CustomerSupport.
        SettingsGroup {
            IosServiceRow(
                title = "联系客服",
                subtitle = "付款后请发送恢复需求及订单信息",
                leadingIcon = RecoveryIcon.Headset,
                onClick = { onNavigate(AppRoute.CustomerSupport) },
                showDivider = true,
            )
            // This title comes from the compose resources string table rather than an inline
            // literal, so it follows whatever resource locale is selected.
            IosServiceRow(
                title = stringResource(Res.string.support_after_sales),
                leadingIcon = RecoveryIcon.Document,
                onClick = { onNavigate(AppRoute.AfterSales) },
                showDivider = true,
            )
            IosServiceRow(
                title = "使用帮助",
                leadingIcon = RecoveryIcon.Help,
                onClick = { onNavigate(AppRoute.Help) },
            )
        }

        IosServiceSection("设置") {
            SettingsGroup {
                // The subtitle appears only when no profile is signed in but a registeredUserNo
                // exists. In every other case it is null.
                IosServiceRow(
                    title = "服务账号",
                    subtitle = if (state.account.profile == null && state.account.registeredUserNo != null) "查看本机账号编号" else null,
                    leadingIcon = RecoveryIcon.Person,
                    onClick = { onNavigate(AppRoute.AccountManagement) },
                    showDivider = true,
                )
                IosServiceRow(
                    title = "外观设置",
                    leadingIcon = RecoveryIcon.Settings,
                    trailingText = appearanceLabel,
                    onClick = { onNavigate(AppRoute.AppearanceSettings) },
                    showDivider = true,
                )
                IosServiceRow(
                    title = "问题反馈",
                    leadingIcon = RecoveryIcon.Feedback,
                    onClick = { onNavigate(AppRoute.CustomerSupport) },
                    showDivider = true,
                )
                // trailingText is appVersion, which stays null when the caller passes none.
                IosServiceRow(
                    title = "关于",
                    trailingText = appVersion,
                    leadingIcon = RecoveryIcon.Info,
                    onClick = { onNavigate(AppRoute.About) },
                )
            }
        }

        // The footer comes last, after the settings section.
        CompanyFoot()
    }
}

@Composable
private fun IosMembershipCard(
    entitlement: MemberEntitlement,
    signedIn: Boolean,
    serviceOrders: List<MemberOrder>?,
    onOpen: () -> Unit,
) {
    // This is non-null only for the Active entitlement, and it is the only source of plan and
    // validityLabel below.
    val active = entitlement as? MemberEntitlement.Active
    // This flags a signed-in user whose entitlement is still Unknown, so the card shows
    // pending-verification wording. A signed-out Unknown user falls through to the default
    // branches instead.
    val unverifiedSignedInMember = signedIn && entitlement == MemberEntitlement.Unknown
    // Comparing with `== true` turns a null list into false. An empty list also yields false,
    // because any() finds no match.
    val hasPaidOrder = serviceOrders?.any { it.status == "已支付" } == true
    // Branch order sets priority: the presence of serviceOrders overrides the entitlement
    // entirely. For example, an Active Annual member with an empty orders list sees "恢复服务", not
    // "年费会员". Any Active plan other than Annual shows the lifetime label.
    val title = when {
        serviceOrders != null -> if (hasPaidOrder) "已购买服务" else "恢复服务"
        active != null -> if (active.plan == MemberPlan.Annual) "年费会员" else "终身会员"
        unverifiedSignedInMember -> "待核验"
        entitlement == MemberEntitlement.Expired -> "已到期"
        entitlement == MemberEntitlement.Inactive -> "未开通"
        else -> "年费 / 终身"
    }
    // The subtitle has no Inactive branch, so Inactive shares the default text with signed-out
    // Unknown users.
    val subtitle = when {
        serviceOrders != null -> if (hasPaidOrder) "联系客服，按订单安排恢复协助" else "自助恢复 · 工程师协助 · 按次服务"
        active != null -> active.validityLabel
        unverifiedSignedInMember -> "查询服务账号对应的会员权益"
        entitlement == MemberEntitlement.Expired -> "会员已到期，可查看续费方案"
        else -> "人工评估 · 恢复协助 · 操作指导"
    }
    // contentColor is white, so text inside the card defaults to white on the action color.
    Surface(
        shape = RoundedCornerShape(IosServiceLayout.radius),
        color = RecoveryColors.action,
        contentColor = Color.White,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // A translucent white tile sits behind the crown icon, giving it a backdrop on the
                // colored card.
                Box(
                    Modifier.size(40.dp).background(Color.White.copy(alpha = 0.15f), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    RecoveryIconView(RecoveryIcon.Crown, Modifier.size(25.dp), Color.White)
                }
                // weight(1f) lets the heading take the spare width, which pushes the status badge
                // to the row's right end.
                Text("会员", modifier = Modifier.weight(1f), fontSize = 22.sp, lineHeight = 30.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    title,
                    modifier = Modifier
                        .background(Color.White.copy(alpha = 0.13f), RoundedCornerShape(7.dp))
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    fontSize = 11.sp,
                    lineHeight = 18.sp,
                )
            }
            Text(subtitle, color = Color.White, fontSize = 13.sp, lineHeight = 22.sp)
            Button(
                onClick = onOpen,
                modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = RecoveryColors.action,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 11.dp),
            ) {
                // Expired and Inactive have no branch here, so they get the same text as the
                // default case. Whatever the text says, the button only calls onOpen, and the
                // caller decides where it leads.
                val buttonTitle = when {
                    serviceOrders != null -> if (hasPaidOrder) "查看服务订单" else "查看会员服务"
                    active != null -> "查看会员权益"
                    unverifiedSignedInMember -> "查询会员权益"
                    else -> "查看会员服务"
                }
                Text(buttonTitle, fontSize = 15.sp, lineHeight = 23.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(6.dp))
                // The chevron is tinted with the action color to match the button's content color
                // on its white background.
                RecoveryIconView(RecoveryIcon.Chevron, Modifier.size(15.dp), RecoveryColors.action)
            }
        }
    }
}
