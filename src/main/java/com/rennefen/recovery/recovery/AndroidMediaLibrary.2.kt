package com.rennefen.recovery.recovery

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.StorageScanProfile
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.withContext

/**
 * Android-backed media library: phone and app-level scan sources, the storage scan profile,
 * installed app listing and app list access requests.
 */
internal class AndroidMediaLibrary(
    private val context: Context,
    private val allFilesPermission: suspend () -> Boolean,
    private val appListPermission: suspend () -> Boolean?,
    private val canReadInstalledApps: () -> Boolean,
    private val scans: AndroidScanTasks,
    private val appCatalog: InstalledAppCatalog
) : MediaLibrary, PolicyAwareVideoPreview {
    override suspend fun phoneSources(type: MediaType): List<ScanSourceId> {
        // All-files access needs both the permission and the legacy storage check; the disk check
        // runs only when the permission holds.
        val allFiles = allFilesPermission() && withContext(IO) { LegacyStorage.granted(context) }
        val defaults = if (!allFiles) listOfNotNull(phoneSource(type)) else scans.registerSharedDirectories()
        // With all-files access below Android R, the shared directories are the whole answer;
        // app-directory trees are only added on R and later, or when all-files access is missing.
        if (allFiles && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return defaults
        // Stored and persisted app-directory trees, one per canonical app directory
        val granted = withContext(IO) {
            // The sources table is read only after the engine reports ready.
            scans.engine.ready.await()
            (scans.engine.db.readableDatabase.rawQuery("SELECT tree FROM sources WHERE synthetic=0", null)
                .use { cursor -> buildList { while (cursor.moveToNext()) add(Uri.parse(cursor.getString(0))) } } +
                context.contentResolver.persistedUriPermissions
                    .filter { it.isReadPermission }
                    .map { it.uri })
                .distinct()
                .filter { runCatching { it.authority == "com.android.externalstorage.documents" && SafScope.appRoot(SafScope.identity(it).first) && SafScope.hasPersistedRead(context, it) }.getOrDefault(false) }
                .distinctBy { AppDirectoryCompatibility.canonicalId(SafScope.identity(it).first) }
        }.map { scans.registerGrantedTree(it, 1) }
        // A granted tree that is also a default source is kept once.
        return (defaults + granted).distinct()
    }
    override suspend fun storageScanProfile() = withContext(IO) {
        // The last flag is true on R and later, and on Q only when the app is not running with
        // legacy external storage.
        StorageScanProfile(LegacyStorage.granted(context), legacyAvailable, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy())
    }
    override suspend fun installedScanApps() = appCatalog.list().apps
    override suspend fun installedScanAppCatalog() = appCatalog.list()
    override suspend fun requestAppListAccess(): PlatformResult<Unit> {
        if (!canReadInstalledApps()) return PlatformResult.Denied
        // A null permission answer means the request cannot be made, so it maps to Unavailable
        // rather than Denied.
        return when (appListPermission()) { true -> PlatformResult.Success(Unit); false -> PlatformResult.Denied; null -> PlatformResult.Unavailable }
    }
    override suspend fun openAppListSettings() = appCatalog.openSettings()
    override suspend fun appScanLabel(packageName: String) = appCatalog.label(packageName)
    override suspend fun recordAppAccessRestriction(packageName: String) = appCatalog.restricted(packageName)
}
