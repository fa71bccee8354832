/*
 * GuideRepository with no content: list returns empty for every platform, and get always returns
 * null.
 */
package com.rennefen.recovery.core.support

import com.rennefen.recovery.core.platform.PlatformKind

public object EmptyGuideRepository : GuideRepository {
    override fun list(platform: PlatformKind): List<GuideContent> = emptyList()
    override fun get(kind: GuideKind, platform: PlatformKind): GuideContent? = null
}
