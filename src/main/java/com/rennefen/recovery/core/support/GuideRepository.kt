/*
 * Supplies guides for a platform, either the full list or one by kind, which may be null.
 */
package com.rennefen.recovery.core.support

import com.rennefen.recovery.core.platform.PlatformKind

interface GuideRepository {
    fun list(platform: PlatformKind): List<GuideContent>
    fun get(kind: GuideKind, platform: PlatformKind): GuideContent?
}
