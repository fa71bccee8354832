/*
 * Platform and app build details, defaulting to Android and a placeholder build.
 */
package com.rennefen.recovery.core.platform

data class PlatformInfo(
    val name: String,
    val version: String,
    val kind: PlatformKind = PlatformKind.Android,
    val appVersion: String = "未提供",
    val buildNumber: String = "未提供"
)
