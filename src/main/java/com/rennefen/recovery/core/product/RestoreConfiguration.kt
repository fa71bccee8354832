package com.rennefen.recovery.core.product

/**
 * Backend and store settings of a build. A null [baseUrl] means no backend is configured; saved
 * accounts and orders are tied to [baseUrl] and [appId].
 */
data class RestoreConfiguration(
    val baseUrl: String? = null,
    val appId: String = "",
    val wechatAppId: String = "",
    val manualServiceOrders: Boolean = false,
    val membershipResultFromWallet: Boolean = false,
    val registerAfterConsent: Boolean = false,
)
