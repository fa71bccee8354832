package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.platform.PlatformResult

interface NativeCommerceBridge {
    /**
     * Payment methods this bridge offers. As a set, each PaymentMethod appears at most once.
     */
    val supportedPayments: Set<PaymentMethod>

    /** Returns the WeChat authorization result for the given app id. */
    suspend fun authorizeWechat(appId: String): PlatformResult<String>

    /**
     * Starts a payment through the given method using the supplied parameters.
     */
    suspend fun pay(
        method: PaymentMethod,
        parameters: NativePayment,
    ): PlatformResult<Unit>
}
