/*
 * Handles a tap to start a membership purchase. It saves privacy consent first, then checks login,
 * plan readiness and rule acceptance in that order, and stops at the first failing check by
 * navigating or setting purchaseMessage. Only when every check passes does it call
 * container.membership.purchase and turn the PlatformResult into navigation or a message. The
 * continuing flag is reset in finally on every exit, so callers set it before launching this.
 */
package com.rennefen.recovery.feature.membership

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.product.AccountState
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberOrigin
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.MembershipState
import com.rennefen.recovery.core.product.PaymentMethod

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal suspend fun beginPurchase(
    container: AppContainer,
    onNavigate: (AppRoute) -> Unit,
    ready: Boolean,
    noticeAccepted: Boolean,
    plan: MemberPlan,
    method: PaymentMethod,
    origin: MemberOrigin,
    walletResults: Boolean,
    purchaseMessage: MutableState<String?>,
    account: State<AccountState>,
    membershipState: State<MembershipState>,
    simpleNotice: Boolean,
    scope: CoroutineScope,
    firstNotice: MutableState<Boolean>,
    showPurchaseRules: MutableState<Boolean>,
    pageScroll: ScrollState,
    continuing: MutableState<Boolean>
) {
    try {
        // Clears the previous attempt's message so that only this attempt's outcome is shown.
        purchaseMessage.value = null
        try {
            // Consent is saved before any other check, so even a login redirect happens with
            // consent recorded; if the save fails, the attempt ends here.
            container.privacy.accept(true)
        } catch (cause: CancellationException) {
            // Rethrown so the generic catch below doesn't turn coroutine cancellation into an
            // error message.
            throw cause
        } catch (_: Exception) {
            purchaseMessage.value = "授权记录保存失败，请重试"
            return
        }
        try {
            if (account.value.profile == null) {
                onNavigate(AppRoute.Login)
                return
            }
            if (!ready) {
                purchaseMessage.value = membershipState.value.unavailableReason
                    ?: "当前套餐暂时无法开通，请稍后重试或联系客服。"
                return
            }
            if (!noticeAccepted) {
                // Shows the rules instead of purchasing; the user must confirm and tap again.
                requestRuleConfirmation(
                    simpleNotice = simpleNotice,
                    scope = scope,
                    firstNotice = firstNotice,
                    purchaseMessage = purchaseMessage,
                    showPurchaseRules = showPurchaseRules,
                    pageScroll = pageScroll
                )
                return
            }
            when (val result = container.membership.purchase(plan, method)) {
                is PlatformResult.Success -> {
                    // Success alone doesn't navigate: only an Active entitlement in the membership
                    // state read after the call leads to the success screen, and otherwise the
                    // page shows nothing new.
                    if (container.membership.state.value.entitlement is MemberEntitlement.Active) {
                        onNavigate(AppRoute.MemberSuccess(origin))
                    }
                }

                PlatformResult.Cancelled -> {
                    purchaseMessage.value = if (walletResults) "支付取消" else "已取消支付"
                }

                // Denied is handled like a missing profile, by sending the user to login.
                PlatformResult.Denied -> onNavigate(AppRoute.Login)
                is PlatformResult.Failure -> purchaseMessage.value = result.message
                else -> purchaseMessage.value = "暂时无法发起支付，请稍后重试"
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            purchaseMessage.value = "暂时无法继续，请稍后重试"
        }
    } finally {
        continuing.value = false
    }
}
