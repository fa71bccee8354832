/*
 * Opens a fixed external link and keeps actionBusy true while it runs. A result other than
 * Success, or any exception, sets the shared message and error flag. Cancellation is rethrown so
 * the coroutine still stops, and finally clears the busy flag on every path.
 */
package com.rennefen.recovery.feature.about

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.platform.PlatformResult
import java.util.concurrent.CancellationException

internal suspend fun openIcpRecord(
    container: AppContainer,
    actionBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
) {
    actionBusy.value = true
    try {
        if (container.externalLinks.open("https://beian.miit.gov.cn/") !is PlatformResult.Success) {
            message.value = "暂时无法打开浏览器，请稍后重试"
            error.value = true
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        message.value = "暂时无法打开浏览器，请稍后重试"
        error.value = true
    } finally {
        actionBusy.value = false
    }
}
