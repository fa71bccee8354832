/*
 * Serializable payment payload in which every field defaults to an empty string, so decoding
 * succeeds when a key is absent.
 */
package com.rennefen.recovery.core.product

import kotlinx.serialization.Serializable

@Serializable
data class NativePayment(
    val appId: String = "",
    val partnerId: String = "",
    val prepayId: String = "",
    val packageValue: String = "",
    val nonceStr: String = "",
    val timeStamp: String = "",
    val sign: String = "",
    val orderString: String = "",
    val orderNo: String = "",
    val amount: String = ""
)
