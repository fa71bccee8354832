package com.rennefen.recovery.core.environment

import com.rennefen.recovery.core.platform.PlatformInfo

/** What the app runs on, as AppController's refresh shows it. */
data class EnvironmentInfo(val platform: PlatformInfo, val hasBackend: Boolean)

interface EnvironmentRepository {
    suspend fun load(): EnvironmentInfo
}

/** Reads the environment from what this process already knows; no network. */
class LocalEnvironmentRepository(
    private val platform: PlatformInfo,
    private val hasBackend: Boolean,
) : EnvironmentRepository {
    override suspend fun load(): EnvironmentInfo = EnvironmentInfo(platform, hasBackend)
}
