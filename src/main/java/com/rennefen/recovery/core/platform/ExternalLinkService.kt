/*
 * Suspending contract that opens a URL, reporting the outcome as a PlatformResult.
 */
package com.rennefen.recovery.core.platform

interface ExternalLinkService {
    suspend fun open(url: String): PlatformResult<Unit>
}
