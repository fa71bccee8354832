// Stand-in for the app's product backend (accounts, export quota, membership, after-sales), used
// only by tests. Written from the app's calls in core/product/RestoreApi.kt and its callers; it is
// not the real service.
package com.rennefen.recovery.stubs.backend

/** A WeChat identity the stand-in keeps; each distinct login code stands for one of them. */
data class WechatUser(
    val code: String,
    val openId: String,
    val nickName: String,
    val headimgurl: String,
)

/**
 * An account. A device account comes from `user/createUserNo`; a WeChat account from
 * `user/wxLogin` and carries [wechat]. [devices] are the device ids that may act for it.
 */
data class BackendUser(
    val userNo: String,
    val deviceId: String,
    val deviceInfo: String,
    val wechat: WechatUser?,
    val devices: Set<String>,
    val createdAtMillis: Long,
)

data class LeftMessage(
    val id: Long,
    val userNo: String,
    val deviceId: String,
    val questionType: String,
    val content: String,
    val phone: String,
    val receivedAtMillis: Long,
)

/** An offer served by `member/products`; [amount] is what an order of it costs. */
data class BackendProduct(
    val plan: String,
    val productId: String,
    val name: String,
    val price: String,
    val originalPrice: String?,
    val billingExplanation: String,
    val agreementRevision: String,
    val amount: String,
)

data class BackendOrder(
    val orderNo: String,
    val userNo: String,
    val deviceId: String,
    val productId: String,
    val plan: String,
    val name: String,
    val amount: String,
    val payType: String,
    val agreementRevision: String,
    /** The wallet parameters handed out at creation, by their reply names. */
    val payment: Map<String, String>,
    val createdAtMillis: Long,
    val paidAtMillis: Long? = null,
) {
    val status: String get() = if (paidAtMillis != null) "PAID" else "UNPAID"
}

/** A refused request: answered as `{code, message}` with a non-success [code]. */
class BackendError(val code: String, override val message: String) : Exception(message)
