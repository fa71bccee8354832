package com.rennefen.recovery.feature.service

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.support.RecoveryItem
import com.rennefen.recovery.design.components.ChoiceIndicator
import com.rennefen.recovery.design.components.FlowCard
import com.rennefen.recovery.design.components.IosRecoveryItemIcon
import com.rennefen.recovery.design.components.IosServiceIntro
import com.rennefen.recovery.design.components.iosServiceTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
                            Text(iosServiceTitle(item), fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 23.sp)
                            Text(item.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 20.sp)
                        }
                        ChoiceIndicator(checked)
                    }
                    // The handling condition appears only for selected items.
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
        // The spinner shows while loading with no error; once an error is set, a retry button
        // replaces it.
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

private fun launchManualRequest(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    selected: MutableState<List<String>>,
    container: AppContainer,
    onSuccess: () -> Unit,
    casePlaytime: MutableState<String>,
    caseOrder: MutableState<String>,
    caseHistory: MutableState<String>,
    failurePopup: MutableState<ManualRequestFailurePopUp?>,
) {
    // Guard against a second submit while one is running, against submitting before loading
    // finishes, and against an empty selection.
    if (submitting.value || !loaded.value || selected.value.isEmpty()) return
    // Set before launching, so a second tap in the same frame returns at the guard above.
    submitting.value = true
    scope.launch {
        // runCatching also catches coroutine cancellation, which is why onFailure checks for it
        // below.
        runCatching {
            submitManualRecoveryRequest(
                supports = container.productRepository.loadProducts(),
                selected = selected.value.toSet(),
                recovery = container.repository,
                prepareAuth = container.supportAuthGateway::prepareForPayment,
                casePlaytime = casePlaytime.value.ifBlank { "未知" },
                caseOrder = caseOrder.value.ifBlank { "未知" },
                caseHistory = caseHistory.value.ifBlank { "无" },
            )
        }.onSuccess {
            EventLog.user(TAG, "manual_request_flow.submit.success")
            // Cleared before onSuccess, so the busy flag is reset even if onSuccess leaves this
            // screen.
            submitting.value = false
            onSuccess()
        }.onFailure { throwable ->
            EventLog.warn(TAG, "manual_request_flow.submit.failed", throwable = throwable)
            submitting.value = false
            // A cancelled request clears the busy state but shows no failure popup.
            if (!isCancellation(throwable)) {
                failurePopup.value = ManualRequestFailurePopUp(issues = ManualRequestIssueParser.parse(extractConflictMessage(throwable)))
            }
        }
    }
}
