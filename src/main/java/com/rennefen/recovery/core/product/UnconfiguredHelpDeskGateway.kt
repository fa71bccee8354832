package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.platform.PlatformResult

/**
 * Help desk placeholder that reports itself as unconfigured and cannot be opened.
 */
object UnconfiguredHelpDeskGateway : HelpDeskGateway {
    /**
     * Typed as Unconfigured, so callers holding this object need no cast to read the message.
     */
    override val availability: HelpDeskAvailability.Unconfigured =
        HelpDeskAvailability.Unconfigured("客服接入配置尚未完成，请稍后再试")
    override suspend fun open(): PlatformResult<Unit> =
        PlatformResult.Unavailable
}
