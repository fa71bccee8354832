/*
 * Commerce bridge for when no native support exists: it lists no payment methods, and both the
 * authorization and payment calls return Unavailable.
 */
package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.platform.PlatformResult

object UnavailableNativeCommerceBridge : NativeCommerceBridge {
    override val supportedPayments: Set<PaymentMethod> = emptySet()
    override suspend fun authorizeWechat(appId: String): PlatformResult<String> = PlatformResult.Unavailable
    override suspend fun pay(method: PaymentMethod, parameters: NativePayment): PlatformResult<Unit> = PlatformResult.Unavailable
}
