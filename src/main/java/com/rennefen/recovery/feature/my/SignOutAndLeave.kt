/*
 * Signs the account out, refreshes membership, then leaves through onBack. signingOut stays true
 * throughout and is cleared on every exit, and any failure shows a retry message.
 */
package com.rennefen.recovery.feature.my

import androidx.compose.runtime.MutableState

import com.rennefen.recovery.app.AppContainer

import java.util.concurrent.CancellationException

suspend fun signOutAndLeave(
    container: AppContainer,
    onBack: () -> Unit,
    signingOut: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    signingOut.value = true
    try {
        container.signOutAccount()
        container.membership.refresh()
        onBack()
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as a failure.
        throw e
    } catch (e: Exception) {
        message.value = "退出登录未完成，请重试"
    } finally {
        signingOut.value = false
    }
}
