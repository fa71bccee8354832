/*
 * Holds two purchase notice dialogs and the rule checkbox card they share. PurchaseNoticeDialog
 * has a single acknowledge button, while PurchaseReminderDialog keeps its own two ticks and only
 * enables confirm once both are set. PurchaseRuleConfirmation holds no state: the caller owns
 * checked and updates it from onChecked, as MembershipScreen's inline rule section does too.
 */
package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.design.components.Caption
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.design.components.DialogSecondaryAction
import com.rennefen.recovery.design.components.PrimaryActionButton
import com.rennefen.recovery.design.components.RecoveryDialog

@Composable
private fun ColumnScope.ReminderContent() {
    Text(
        "请先扫描并预览，确认有需要的文件后再购买。恢复范围以扫描结果为准，扫描不到的文件，付款后也无法找回。会员开通并使用后，不支持 7 天无理由退款。",
        fontSize = 14.sp,
        lineHeight = 24.sp
    )
    Caption(
        "重复扣款、权益未开通或服务未按约提供，请联系客服处理；依法应退的款项不受影响。"
    )
}

@Composable
fun PurchaseNoticeDialog(onDismiss: () -> Unit, onAcknowledge: () -> Unit) {
    // Dismiss and acknowledge are separate callbacks; only onAcknowledge lets the caller record
    // that the notice was read.
    RecoveryDialog(
        title = "购买须知",
        onDismiss = onDismiss,
        actions = { PrimaryActionButton("知道了", onAcknowledge, modifier = Modifier.fillMaxWidth()) }
    ) {
        Text("请先了解恢复范围与退款规则，再选择套餐。")
        ReminderContent()
    }
}

@Composable
fun PurchaseReminderDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Plain remember: the ticks start unchecked each time the dialog opens and reach the screen
    // only through onConfirm, where the caller sets both of its own rule states.
    var scanRuleAccepted by remember { mutableStateOf(false) }
    var refundRuleAccepted by remember { mutableStateOf(false) }
    // Both rules must be acknowledged before the purchase action is enabled.
    val canPurchase = scanRuleAccepted && refundRuleAccepted
    RecoveryDialog(
        title = "购买须知重要提醒",
        onDismiss = onDismiss,
        actions = {
            PrimaryActionButton(
                "我已了解，选择套餐",
                { if (canPurchase) onConfirm() },
                modifier = Modifier.fillMaxWidth(),
                enabled = canPurchase
            )
            DialogSecondaryAction("先看看套餐", onDismiss)
        }
    ) {
        Text("请先了解恢复范围与退款规则，再选择套餐。")
        PurchaseRuleConfirmation(
            title = "恢复以扫描结果为准",
            body = "本机恢复以扫描结果为准。请先扫描并预览，确认有需要的文件再付款；扫描不到的文件，付款后也无法找回。",
            label = "我已了解扫描规则",
            checked = scanRuleAccepted,
            onChecked = { scanRuleAccepted = it }
        )
        PurchaseRuleConfirmation(
            title = "不支持 7 天无理由退款",
            body = "会员开通并使用后，不支持 7 天无理由退款。请确认扫描结果和所选套餐后再付款。",
            label = "我已了解退款规则",
            checked = refundRuleAccepted,
            onChecked = { refundRuleAccepted = it }
        )
        Text("重复扣款、权益未开通或服务未按约提供，请联系客服处理；依法应退的款项不受影响。")
    }
}

@Composable
fun PurchaseRuleConfirmation(
    title: String,
    body: String,
    label: String,
    checked: Boolean,
    onChecked: (Boolean) -> Unit
) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
            Text(body)
            // The whole row is the toggle target, with the Checkbox role and a 48 dp minimum
            // height; the Checkbox has a null callback, so taps go only through the row and are
            // not handled twice.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = checked,
                        role = Role.Checkbox,
                        onValueChange = onChecked
                    )
                    .heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(checked = checked, onCheckedChange = null)
                Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}
