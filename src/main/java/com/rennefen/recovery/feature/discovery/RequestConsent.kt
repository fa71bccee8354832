package com.rennefen.recovery.feature.discovery

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.app.AppContainer
import java.util.concurrent.CancellationException

private suspend fun requestConsent(
    container: AppContainer,
    error: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        container.privacy.accept()
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate instead of being reported as a save failure.
        throw cancelled
    } catch (exception: Exception) {
        // Any other failure is shown to the user rather than rethrown.
        error.value = "同意记录保存失败，请重试。"
    } finally {
        // Runs on success, failure and cancellation, so saving never stays true.
        saving.value = false
    }
}
