/*
 * Withdraws privacy consent through the container while actionBusy is true, then closes the
 * confirmation and navigates home. On failure it shows the exception message, or a fixed fallback,
 * sets the error flag and still closes the confirmation. Cancellation is rethrown, and finally
 * always clears the busy flag.
 */
package com.rennefen.recovery.feature.about

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import java.util.concurrent.CancellationException

internal suspend fun withdrawAndNavigateHome(
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    actionBusy: MutableState<Boolean>,
    confirmWithdraw: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
) {
    actionBusy.value = true
    try {
        // Navigation comes only after this returns, so a failed withdrawal keeps the user on this
        // screen.
        container.withdrawPrivacy()
        confirmWithdraw.value = false
        onNavigate(AppRoute.Home)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        message.value = cause.message ?: "撤回未完成，请重试"
        error.value = true
        confirmWithdraw.value = false
    } finally {
        actionBusy.value = false
    }
}
