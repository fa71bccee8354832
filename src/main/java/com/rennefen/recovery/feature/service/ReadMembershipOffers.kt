/*
 * Records privacy acceptance and refreshes membership offers, turning any non-cancellation failure
 * into a message.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.app.AppContainer
import java.util.concurrent.CancellationException

internal suspend fun readMembershipOffers(
    container: AppContainer,
    message: MutableState<String?>,
    working: MutableState<Boolean>
) {
    try {
        container.privacy.accept()
        container.membership.refresh()
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        message.value = "暂时无法读取套餐，请重试。"
    } finally {
        // This clears working whether the refresh succeeds, fails or is cancelled.
        working.value = false
    }
}
