/*
 * Enumerates the kinds of legal document, each with its display title, and can be serialized.
 */
package com.rennefen.recovery.core.support

import kotlinx.serialization.Serializable

@Serializable
enum class LegalType(val title: String) {
    Privacy("隐私政策"), Terms("用户协议"), PersonalInformation("个人信息收集清单"),
    SdkSharing("第三方 SDK 共享清单"), Membership("会员服务协议")
}
