/*
 * Fallback service whose maintain always throws IllegalStateException through error().
 */
package com.rennefen.recovery.core.maintenance

object UnavailableCacheMaintenance : CacheMaintenanceService {
    override suspend fun maintain(clear: Boolean): CacheReport {
        error("当前无法读取缓存，请稍后重试")
    }
}
