/*
 * ExternalLinkService that opens nothing and reports every URL as Unavailable.
 */
package com.rennefen.recovery.core.platform

object UnavailableExternalLinkService : ExternalLinkService {
    override suspend fun open(url: String): PlatformResult<Unit> = PlatformResult.Unavailable
}
