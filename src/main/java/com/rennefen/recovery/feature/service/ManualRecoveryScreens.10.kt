package com.rennefen.recovery.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.MembershipState
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.design.components.ActionRow
import com.rennefen.recovery.design.components.AdaptivePair
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.ChoiceIndicator
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.InlineStatus
import com.rennefen.recovery.design.components.IosPaymentBrandIcon
import com.rennefen.recovery.design.components.IosServiceIntro
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.SettingsGroup

// Membership service body: the intro, the plan choice, the payment method picker,
// the service cards and the legal links.
@Composable
private fun ColumnScope.iosServiceMembershipContent(active: MemberEntitlement.Active?, offer: MemberOffer?, busy: Boolean, selectedPlan: MutableState<String>, membership: State<MembershipState>, methods: Set<PaymentMethod>, method: PaymentMethod, selectedPaymentMethod: MutableState<String>, navigate: (AppRoute) -> Unit) {
    IosServiceIntro(if (active != null) "会员权益" else "人工恢复服务", "服务费用包含人工恢复协助，无需另付人工服务费。")
    InlineStatus("本服务需要自备电脑。下单后联系客服获取电脑端教程、软件操作指导或远程协助，具体以所选服务说明为准；不会在 iPhone 内自动恢复数据。")
    // An active entitlement shows its validity label instead of the plan choice. Plan taps are
    // ignored while busy, and the choice is stored as the plain string "Annual" or "Lifetime".
    if (active != null) InlineStatus(active.validityLabel) else AdaptivePair(primary = { ServicePlanOption(MemberPlan.Annual, selectedPlan.value, membership.value, it) { if (!busy) selectedPlan.value = "Annual" } }, secondary = { ServicePlanOption(MemberPlan.Lifetime, selectedPlan.value, membership.value, it) { if (!busy) selectedPlan.value = "Lifetime" } }, common = true)
    // Payment is only offered when there is no active entitlement.
    if (active == null) {
        FlowCard {
            Text("支付方式", fontWeight = FontWeight.SemiBold)
            // Both methods are always listed. One that is not in methods, or any row while busy,
            // cannot be toggled and is captioned as unavailable. The check mark follows method,
            // and a tap only writes the enum name into selectedPaymentMethod.
            listOf(PaymentMethod.Alipay, PaymentMethod.Wechat).forEach { item -> val enabled = item in methods; Row(Modifier.fillMaxWidth().toggleable(method == item, enabled && !busy, Role.RadioButton) { selectedPaymentMethod.value = item.name }.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { IosPaymentBrandIcon(item); Text(if (item == PaymentMethod.Alipay) "支付宝" else "微信支付", Modifier.weight(1f), fontSize = 14.sp); if (!enabled) Caption("当前不可用"); ChoiceIndicator(method == item) } }
        }
        // The one-time, no-renewal note appears only when an offer is loaded.
        offer?.let { Caption("一次支付 · 不自动续费") }
    }
    FlowCard { Text("服务范围"); listOf("识别可能存在的文件系统、加密或覆盖风险", "提供文件恢复协助", "提供预览与导出建议", "支持安装指导与故障排查", "不保证所有文件一定可恢复").forEach { Caption(it) } }
    FlowCard { Text("适合场景"); listOf("找不到重要文件", "需要文件恢复建议", "希望获得安装或恢复指导").forEach { Caption(it) } }
    // The legal links are shown whether or not a membership is active.
    SettingsGroup { ActionRow("会员服务协议", onClick = { navigate(AppRoute.MemberTerms) }, icon = RecoveryIcon.Book, showDivider = true); ActionRow("隐私政策", onClick = { navigate(AppRoute.Legal(LegalType.Privacy)) }, icon = RecoveryIcon.Privacy) }
}
