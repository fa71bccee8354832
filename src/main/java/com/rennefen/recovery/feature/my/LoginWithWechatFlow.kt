/*
 * Signs the user in with WeChat by recording privacy acceptance, requesting the login, refreshing
 * membership, then calling onBack. Each failure writes a message instead, and continuing is reset
 * to false on every exit.
 */
package com.rennefen.recovery.feature.my

import androidx.compose.runtime.MutableState

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.platform.PlatformResult

import java.util.concurrent.CancellationException

suspend fun loginWithWechatFlow(
    container: AppContainer,
    onBack: () -> Unit,
    message: MutableState<String?>,
    continuing: MutableState<Boolean>,
) {
    message.value = null
    try {
        try {
            container.privacy.accept()
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a save-failure
            // message.
            throw e
        } catch (e: Exception) {
            message.value = "授权记录保存失败，请重试"
            return
        }
        val result = container.account.loginWithWechat()
        // Any result other than Success, including kinds not matched below, stops here without
        // refreshing membership or leaving.
        if (result !is PlatformResult.Success) {
            when (result) {
                PlatformResult.Cancelled -> message.value = "已取消微信登录"
                is PlatformResult.Failure -> message.value = result.message
                else -> message.value = "当前无法使用微信登录，请稍后重试"
            }
            return
        }
        container.membership.refresh()
        onBack()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message.value = "登录未完成，请重试"
    } finally {
        continuing.value = false
    }
}
