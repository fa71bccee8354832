/*
 * Runs one membership purchase as a chain of guarded steps: record privacy acceptance, prepare the
 * device account, refresh membership state, then pay only if no unavailable reason is set, no
 * entitlement is active, and the refreshed offer for the plan still equals the one shown. Each
 * outcome is written to message.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOffer
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.PaymentMethod
import java.util.concurrent.CancellationException

internal suspend fun purchaseMembership(
    container: AppContainer,
    offer: MemberOffer,
    plan: MemberPlan,
    method: PaymentMethod,
    message: MutableState<String?>,
    working: MutableState<Boolean>
) {
    try {
        // Clears an earlier message so it isn't shown after this attempt.
        message.value = null
        container.privacy.accept(true)
        val prepared = container.account.prepareDeviceAccount()
        if (prepared !is PlatformResult.Success) {
            // A non-Success result that isn't a Failure, such as Cancelled, carries no message, so
            // the fallback text is used.
            message.value = (prepared as? PlatformResult.Failure)?.message
                ?: "服务账号暂时无法准备，请重试"
            return
        }
        container.membership.refresh()
        // The state is read after refresh, so every check below uses refreshed values.
        val readyState = container.membership.state.value
        val unavailableReason = readyState.unavailableReason
        if (unavailableReason != null) {
            message.value = unavailableReason
            return
        }
        if (readyState.entitlement is MemberEntitlement.Active) {
            message.value = "当前会员已生效，无需重复开通。"
            return
        }
        // The offer shown to the user must still match the refreshed one before paying.
        val latestOffer = readyState.offers.firstOrNull { it.plan == plan }
        // This also stops when no refreshed offer has this plan, because latestOffer is then null.
        if (latestOffer != offer) {
            message.value = "服务方案已更新，请重新确认价格。"
            return
        }
        val result = container.membership.purchase(plan, method)
        val updated = container.membership.state.value
        // A message in the updated state takes precedence over one derived from the purchase
        // result.
        message.value = updated.message
            ?: when (result) {
                PlatformResult.Cancelled -> "支付取消"
                is PlatformResult.Failure -> result.message
                else -> "支付状态暂未确认"
            }
    } catch (exception: CancellationException) {
        // Coroutine cancellation is rethrown so the caller's scope still cancels, while other
        // exceptions become a generic message.
        throw exception
    } catch (_: Exception) {
        message.value = "暂时无法继续，请重试或联系客服。"
    } finally {
        // This runs on every exit, including early returns, so working never stays true.
        working.value = false
    }
}
