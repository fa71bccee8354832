package com.rennefen.recovery.recovery

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class AndroidMediaLibrary(
    private val context: Context,
    private val choose: suspend () -> ScanSourceId?,
    private val storagePermission: suspend () -> Boolean,
    private val writePermission: suspend () -> Boolean,
    private val document: suspend (String) -> Uri?,
    private val phonePermission: suspend (MediaType) -> Boolean = { true },
    private val appSources: AndroidAppSourceAccess? = null,
    private val allFilesPermission: suspend () -> Boolean = { false },
    private val appListPermission: suspend () -> Boolean = { true },
    private val canReadInstalledApps: () -> Boolean,
) : MediaLibrary, PolicyAwareVideoPreview {
    override val scans: AndroidScanTasks = AndroidScanTasks.get(context)
    private val db = LibraryDatabase.shared(context)
    private val previewMutex = Mutex()
    private val saveMutex = Mutex()
    override val phoneAvailable: Boolean = true
    // Read on every access, so a changed device time zone shows up.
    override val timeZoneLabel: String
        get() = TimeZone.getDefault().id
    private val appCatalog = InstalledAppCatalog(context, canReadInstalledApps)

    override fun calendarDay(epoch: Long): String = MediaDates.day(epoch)
    override fun dayBound(raw: String, end: Boolean): Long = MediaDates.bound(raw, end)

    // True only below API 30 with read permission granted; on API 29 the app must also be in
    // legacy storage mode. The SDK < 29 check short-circuits before isExternalStorageLegacy, which
    // exists only from API 29.
    override val legacyAvailable: Boolean
        get() = Build.VERSION.SDK_INT < 30 &&
            context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT < 29 || Environment.isExternalStorageLegacy())

    override suspend fun activeTask(): ScanTaskSummary? = focusedTask(null)
    override suspend fun recentTask(mode: ScanMode): ScanTaskSummary? = focusedTask(mode)

    // Without a mode: the newest task still in progress. With a mode: the newest non-queued task
    // of that mode, preferring running ones.
    private suspend fun focusedTask(mode: ScanMode?): ScanTaskSummary? = withContext(Dispatchers.IO) {
        // Queries wait until the engine reports ready, so the tasks table is not read early.
        scans.engine.ready.await()
        val sql =
            if (mode == null) "SELECT id FROM tasks WHERE state IN ('Running','CheckingAccess','PauseRequested','CancelRequested') ORDER BY created DESC LIMIT 1"
            else "SELECT id FROM tasks WHERE mode=? AND state!='Queued' ORDER BY CASE WHEN state IN ('Running','CheckingAccess') THEN 0 ELSE 1 END,created DESC LIMIT 1"
        // The no-mode query has no placeholder, so its selection args are null; otherwise the
        // mode's name fills mode=?.
        val id = scans.engine.db.readableDatabase.rawQuery(sql, mode?.let { arrayOf(it.name) })
            .use { if (it.moveToFirst()) it.getString(0) else null }
        // No matching row yields null without loading a summary.
        id?.let { scans.engine.db.summary(it) }
    }

    override suspend fun phoneSource(type: MediaType): ScanSourceId? {
        // A denied permission returns null before any shared-media source is registered.
        if (!phonePermission(type)) return null
        return scans.registerSharedMedia(type)
    }

}
