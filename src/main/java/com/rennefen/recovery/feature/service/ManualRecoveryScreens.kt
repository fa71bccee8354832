package com.rennefen.recovery.feature.service

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.support.ManualRecoveryDraft
import java.util.concurrent.CancellationException

private suspend fun saveManualRequest(
    container: AppContainer,
    navigate: (AppRoute) -> Unit,
    selected: MutableState<List<String>>,
    lostWhen: MutableState<String>,
    backup: MutableState<String>,
    description: MutableState<String>,
    error: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        container.manualRecoveryRequest.save(
            ManualRecoveryDraft(
                selectedLabels = selected.value.toSet(),
                lostWhen = lostWhen.value,
                backupStatus = backup.value,
                description = description.value,
            ),
        )
        try {
            navigate(AppRoute.RequestSummary)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            error.value = "草稿未能保存，请重试。"
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing the retry message.
        throw error
    } catch (_: Exception) {
        error.value = "草稿未能保存，请重试。"
    } finally {
        // Runs on success, failure and cancellation alike, so the saving flag never stays set.
        saving.value = false
    }
}

private suspend fun clearRequestSummaryDraft(
    container: AppContainer,
    draft: MutableState<ManualRecoveryDraft>,
    copied: MutableState<Boolean>,
    error: MutableState<String>,
) {
    try {
        // The empty draft is stored first; if that fails, local state and the copied flag keep
        // their old values.
        container.manualRecoveryRequest.save(ManualRecoveryDraft())
        draft.value = ManualRecoveryDraft()
        copied.value = false
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        error.value = "草稿未能清空，请重试。"
    }
}
