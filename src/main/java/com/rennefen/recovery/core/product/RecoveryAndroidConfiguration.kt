package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.support.AppPublicInformation

/**
 * Settings of the Android build. The backend address and the app ids come from settings (a JVM
 * system property, or the environment variable of the same name in upper case with '_' for '.'),
 * never from a fixed address; without them the build runs with no backend.
 */
object RecoveryAndroidConfiguration {
    const val BASE_URL_SETTING = "recovery.backend.baseUrl"
    const val APP_ID_SETTING = "recovery.backend.appId"
    const val WECHAT_APP_ID_SETTING = "recovery.wechat.appId"

    fun commerce(): RestoreConfiguration = RestoreConfiguration(
        baseUrl = setting(BASE_URL_SETTING),
        appId = setting(APP_ID_SETTING).orEmpty(),
        wechatAppId = setting(WECHAT_APP_ID_SETTING).orEmpty(),
        manualServiceOrders = false,
        membershipResultFromWallet = false,
        registerAfterConsent = true,
    )

    fun publicInformation(): AppPublicInformation = AppPublicInformation()

    private fun setting(name: String): String? =
        (System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_')))
            ?.trim()?.takeIf(String::isNotEmpty)
}
