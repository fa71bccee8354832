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

@Composable
private fun AppleStoreRow() {
    // Apple支付选项
    Row(
        Modifier.fillMaxWidth().padding(15.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RecoveryIconView(RecoveryIcon.Lock, Modifier.size(21.dp))
        // weight(1f) takes all width left after the icon and indicator, pushing the indicator to
        // the row's end.
        Text("Apple App 内购买", modifier = Modifier.weight(1f), fontSize = 13.sp)
        // Hard-wired as selected because this row is the only purchase channel shown.
        ChoiceIndicator(selected = true, modifier = Modifier.size(20.dp))
    }
}

@Composable
private fun PurchaseNoticeContent() {
    // 购买须知
    Column(
        Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("购买须知", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        // Same wording as the first notice in ReminderContent in PurchaseReminderDialog.kt; edit
        // both together so the screen and dialog never disagree.
        Text(
            "请先扫描并预览，确认有需要的文件后再购买。恢复范围以扫描结果为准，扫描不到的文件，付款后也无法找回。会员开通并使用后，不支持 7 天无理由退款。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 21.sp
        )
        // Mirrors the Caption in ReminderContent; keep the two texts in step.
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
    // Sets the reading order: scan rules first, then preview terms, then the protection status
    // last.
    FlowTitle("先预览，再选择导出")
    ScanRulesNotice()
    // NormalPreviewCard is a ColumnScope extension, so it only compiles inside a column-scoped
    // content lambda like FlowCard's.
    FlowCard { NormalPreviewCard() }
    InlineStatus("系统保护无法确认时会暂停展示。保护能力以实际系统与窗口状态为准，不影响已选内容和原样保存。")
}
