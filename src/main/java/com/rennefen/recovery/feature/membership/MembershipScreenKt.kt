/*
 * Builds membership-related page content with Compose. The success content picks its heading,
 * message, detail card and closing caption from three inputs: whether an active entitlement was
 * passed, the platform kind, and which entry point opened it. The preview rules page shows only
 * fixed captions. The rest of the file is one-line helpers that return a State's current value or
 * write a MutableState<String>.
 */
package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.maintenance.PrivacyAuthorizationState
import com.rennefen.recovery.core.platform.PlatformKind
import com.rennefen.recovery.core.product.AccountState
import com.rennefen.recovery.core.product.DirectoryAccessState
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MembershipState
import com.rennefen.recovery.design.components.Caption
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.FlowPage

// Page content of the member success screen: status header, entitlement details and a closing caption.
@Composable
internal fun ColumnScope.MemberSuccessContent(
    active: MemberEntitlement.Active?,
    fromSettings: Boolean,
    fromAccount: Boolean,
    container: AppContainer,
) {
    // Header block: emblem, heading and message are centred and spaced 16dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only non-null matters here, so a null entitlement shows the pending-confirmation emblem
        // rather than an error.
        MemberActivationEmblem(active != null, Modifier.size(80.dp))
        Text(
            text = if (active != null) {
                "会员已开通"
            } else {
                "会员权益待确认"
            },
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 38.sp,
        )
        Text(
            text = if (active != null) {
                // With an active entitlement the message depends on platform: on Ios it points to
                // contacting support for manual assessment, and elsewhere it describes
                // watermark-free viewing, full video preview and export. A null entitlement
                // instead asks the user to verify the transaction and not buy again.
                if (container.platform.kind == PlatformKind.Ios) {
                    "现在可联系客服申请人工评估和恢复协助。"
                } else {
                    "现在可以无水印查看照片、完整预览视频并导出保存。"
                }
            } else {
                "请核实交易状态，不要重复购买。"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
    if (active != null) {
        // Shown only when active is non-null; the entitlement status line is a fixed "in effect"
        // text, while plan and validity come from the entitlement.
        FlowCard {
            DetailLine("会员套餐", active.plan.label())
            DetailLine("会员权益", "已生效")
            DetailLine("有效时间", active.validityLabel)
        }
    }
    // Either flag picks the disclaimer that membership does not change system permissions. For
    // example, fromSettings=false and fromAccount=true still gives that disclaimer. Only when both
    // are false does it say scan results and selections were kept.
    Caption(
        text = if (fromSettings || fromAccount) {
            "会员不会改变系统权限，人工协助不保证恢复成功。"
        } else {
            "扫描结果和已选内容都已保留，可继续刚才的操作。"
        },
    )
}

@Composable
fun PreviewRulesScreen(onBack: () -> Unit) {
    // Static page with no state, made of the title, the back callback and four fixed captions.
    FlowPage(
        title = "预览规则",
        onBack = onBack,
    ) {
        Caption("缩略图可以直接加载，用于快速确认内容。")
        Caption("原图必须经过按需解码，不先读取很长的视频路径。")
        Caption("视频预览仍使用系统权限选择的固定文件。")
        Caption("未开通会员时，导出入口会进入会员购买流程。")
    }
}

/**
 * Returns the current value; when called during composition, the caller recomposes on later
 * changes.
 */
internal fun readMembershipState(state: State<MembershipState>): MembershipState {
    return state.value
}

internal fun readAccountState(state: State<AccountState>): AccountState {
    return state.value
}

private fun readPrivacyAuthorizationState(state: State<PrivacyAuthorizationState>): PrivacyAuthorizationState {
    return state.value
}

private fun readDirectoryAccessState(state: State<DirectoryAccessState>): DirectoryAccessState {
    return state.value
}

/**
 * Replaces the held string; the A, B and C setters share this body and differ only in visibility.
 */
private fun setTextStateA(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setTextStateB(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setTextStateC(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Returns the current colour; readColorA, readColorB and readCompactColor share this body.
 */
private fun readColorA(state: State<Color>): Color {
    return state.value
}

private fun readColorB(state: State<Color>): Color {
    return state.value
}

private fun readCompactColor(state: State<Color>): Color {
    return state.value
}

/**
 * The auxiliary and success readers below repeat the plain value read of the helpers above.
 */
private fun readMemberAuxiliaryMembership(state: State<MembershipState>): MembershipState {
    return state.value
}

private fun readMemberAuxiliaryPrivacy(state: State<PrivacyAuthorizationState>): PrivacyAuthorizationState {
    return state.value
}

private fun readMemberSuccessMembership(state: State<MembershipState>): MembershipState {
    return state.value
}

private fun readMemberSuccessDirectory(state: State<DirectoryAccessState>): DirectoryAccessState {
    return state.value
}
