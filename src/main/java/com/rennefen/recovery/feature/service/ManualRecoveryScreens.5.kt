/*
 * Submits a manual recovery request from Compose state in a coroutine and routes the outcome back
 * into that state. It rejects duplicate or premature calls, holds a submitting flag for the
 * duration of the call, and then either runs the success callback or sets a failure popup. Callers
 * own every MutableState; only submitting and failurePopup are written here.
 */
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
    // Returns without effect while a request is in flight, before loaded is true, or when nothing
    // is selected, so repeated taps start at most one request.
    if (submitting.value || !loaded.value || selected.value.isEmpty()) return
    // Set before launching so that a second call arriving before the coroutine runs is stopped by
    // the guard above.
    submitting.value = true
    scope.launch {
        // runCatching catches exceptions from loading products, auth preparation and submission,
        // cancellation included, so both branches clear the submitting flag.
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
            submitting.value = false
            onSuccess()
        }.onFailure { throwable ->
            EventLog.warn(TAG, "manual_request_flow.submit.failed", throwable = throwable)
            submitting.value = false
            // A cancelled coroutine clears the flag but shows no popup; other failures have their
            // conflict message parsed into issues for the popup.
            if (!isCancellation(throwable)) {
                failurePopup.value = ManualRequestFailurePopUp(issues = ManualRequestIssueParser.parse(extractConflictMessage(throwable)))
            }
        }
    }
}
