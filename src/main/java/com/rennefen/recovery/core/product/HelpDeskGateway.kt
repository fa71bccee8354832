package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.platform.PlatformResult

/**
 * SDK-independent contract for the help-desk service.
 */
interface HelpDeskGateway {

    /**
     * Unconfigured carries the reason the service cannot be used.
     */
    val availability: HelpDeskAvailability

    suspend fun open(): PlatformResult<Unit>
}
