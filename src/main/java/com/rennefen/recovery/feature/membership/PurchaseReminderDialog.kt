package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.design.components.Caption

@Composable
private fun ColumnScope.ReminderContent() {
    // Same text as PurchaseNoticeContent in MembershipScreen.kt, shown larger here; change both
    // together.
    Text(
        "请先扫描并预览，确认有需要的文件后再购买。恢复范围以扫描结果为准，扫描不到的文件，付款后也无法找回。会员开通并使用后，不支持 7 天无理由退款。",
        fontSize = 14.sp,
        lineHeight = 24.sp
    )
    Caption(
        "重复扣款、权益未开通或服务未按约提供，请联系客服处理；依法应退的款项不受影响。"
    )
}
