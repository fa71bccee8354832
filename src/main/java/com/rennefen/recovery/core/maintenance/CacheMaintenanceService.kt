package com.rennefen.recovery.core.maintenance

/**
 * Measures the cache and optionally clears it, reporting the sizes before and after.
 */
interface CacheMaintenanceService {
    /**
     * Implementations may throw instead of returning a report, as UnavailableCacheMaintenance
     * always does.
     */
    suspend fun maintain(clear: Boolean): CacheReport
}
