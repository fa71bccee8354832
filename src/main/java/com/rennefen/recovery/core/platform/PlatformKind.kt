/*
 * Lists the supported platforms; PlatformInfo defaults to Android.
 */
package com.rennefen.recovery.core.platform

enum class PlatformKind {
    Android,
    Ios,
    Harmony
}
