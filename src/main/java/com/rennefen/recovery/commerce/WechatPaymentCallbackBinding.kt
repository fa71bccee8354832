package com.rennefen.recovery.commerce

/**
 * Ties a WeChat Pay callback to the request this bridge sent: the prepay id must be the one sent,
 * and the echoed transaction (BaseResp.transaction or PayResp.extData, which both carry it) must
 * be the locally generated one. Anything missing on the request side never matches.
 */
internal object WechatPaymentCallbackBinding {
    fun matches(
        expectedTransaction: String?,
        expectedPrepayId: String?,
        transaction: String?,
        prepayId: String?,
        extData: String?,
    ): Boolean {
        if (expectedTransaction.isNullOrBlank() || expectedPrepayId.isNullOrBlank()) return false
        if (prepayId != expectedPrepayId) return false
        return transaction == expectedTransaction || extData == expectedTransaction
    }
}
