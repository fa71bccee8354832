/*
 * Holds the settings for a visitor session. profileBody turns them into a JSON profile, and
 * toString hides every field but platform so logging a config does not print the server, keys or
 * ids.
 */
package com.dranotia.visitor

import org.json.JSONObject

data class PwVisitorConfig(
    val server: String,
    val widgetKey: String = "",
    val nickname: String = "",
    val source: String = "android",
    val visitorToken: String? = null,
    val userNo: String? = null,
    val deviceId: String? = null,
    val appId: String? = null,
    val appName: String? = null,
    val appVersion: String? = null,
    val platform: String = "android",
    val osVersion: String? = null,
    val deviceModel: String? = null,
    val packageName: String? = null,
) {
    internal fun profileBody(): JSONObject =
        JSONObject().put("source", source).put("platform", platform).apply {
            if (nickname.isNotEmpty()) put("nickname", nickname)
            // Each optional field is written under its own key only when it is non-null, so an
            // empty string is still sent, unlike nickname, which is skipped when empty.
            listOf("userno" to userNo, "deviceid" to deviceId, "app_id" to appId,
                "app_name" to appName, "app_version" to appVersion,
                "os_version" to osVersion, "device_model" to deviceModel,
                "package_name" to packageName).forEach { (k, v) -> if (v != null) put(k, v) }
        }

    override fun toString(): String = "PwVisitorConfig(platform=$platform, credentials=[REDACTED])"
}
