/*
 * UI traits for a platform kind; every kind gets bottom navigation, which myIsRoot mirrors.
 */
package com.rennefen.recovery.core.platform

data class PlatformUiProfile(val kind: PlatformKind) {
    val myIsRoot: Boolean get() = hasBottomNavigation
    val hasBottomNavigation: Boolean get() = true
}
