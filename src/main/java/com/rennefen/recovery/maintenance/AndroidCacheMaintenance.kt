/*
 * Measures the app's preview and Glide cache directories in bytes, optionally clearing them first
 * through Glide and file deletion, and reports sizes before and after plus a failure count.
 */
package com.rennefen.recovery.maintenance

import android.content.Context
import com.bumptech.glide.Glide
import com.rennefen.recovery.core.maintenance.CacheMaintenanceService
import com.rennefen.recovery.core.maintenance.CacheReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidCacheMaintenance(context: Context) : CacheMaintenanceService {
    private val app = context.applicationContext
    private val previews = OwnedCacheFiles(
        root = app.cacheDir,
        names = listOf("decoded-previews", "media-preview-input", "recovery-helpdesk"),
    )
    /**
     * Glide's folder is only measured here; its files are removed through Glide's own
     * clearDiskCache.
     */
    private val glideFiles = OwnedCacheFiles(app.cacheDir, listOf("image_manager_disk_cache"))

    override suspend fun maintain(clear: Boolean): CacheReport {
        val before = withContext(Dispatchers.IO) { previews.size() + glideFiles.size() }
        var cleared = 0
        if (clear) {
            // Glide needs memory clearing on the main thread and disk clearing off it.
            withContext(Dispatchers.Main) { Glide.get(app).clearMemory() }
            cleared = withContext(Dispatchers.IO) {
                Glide.get(app).clearDiskCache()
                // The report's third value is the count of preview files that failed to delete.
                previews.clear()
            }
        }
        val after = withContext(Dispatchers.IO) { previews.size() + glideFiles.size() }
        return CacheReport(before, after, cleared)
    }
}
