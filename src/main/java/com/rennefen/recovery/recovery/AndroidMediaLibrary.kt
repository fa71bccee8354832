/*
 * Connects the app's media-library and video-preview contracts to Android. It reads and updates
 * scan state (tasks, sources, deep_jobs, entries) through `scans.engine.db`, and library and
 * export state (media, exports, export_items) through `db`. Heavy work runs in separate processes:
 * a bound preview service, a player activity, and started export and deep-check services.
 * Permission prompts and pickers come in as suspend lambdas. Before starting most workers, the
 * code checks the running process list and refuses to start while a process with the worker's
 * suffix is alive. The status readers rewrite stale states once that process is known to be gone.
 */
package com.rennefen.recovery.recovery

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.rennefen.recovery.core.platform.PlatformResult
import com.rennefen.recovery.core.product.ExportPermit
import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.recovery.DeepSummary
import com.rennefen.recovery.core.recovery.ExportSummary
import com.rennefen.recovery.core.recovery.LegacyMediaPreview
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.LibraryPage
import com.rennefen.recovery.core.recovery.MediaFilter
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.RecoveredMedia
import com.rennefen.recovery.core.recovery.RecoveredPage
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import com.rennefen.recovery.core.recovery.SourceChoice
import com.rennefen.recovery.core.recovery.SourceChoiceState
import com.rennefen.recovery.core.recovery.StorageScanProfile
import java.io.IOException
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Serves the library screens by pairing the scan engine with the library database. The constructor
 * lambdas do the user-facing prompts. When the caller passes nothing, `allFilesPermission` reports
 * false, `appListPermission` reports null (shown as Unavailable) and `phonePermission` grants
 * every type.
 */
class AndroidMediaLibrary(
    private val context: Context,
    private val choose: suspend () -> ScanSourceId?,
    private val storagePermission: suspend () -> Boolean,
    private val writePermission: suspend () -> Boolean,
    private val document: suspend (String) -> Uri?,
    private val phonePermission: suspend (MediaType) -> Boolean = { true },
    private val appSources: AndroidAppSourceAccess? = null,
    private val allFilesPermission: suspend () -> Boolean = ::androidMediaLibraryFalseCheck,
    private val appListPermission: suspend () -> Boolean? = ::androidMediaLibraryNullCheck,
    private val canReadInstalledApps: () -> Boolean,
) : MediaLibrary, PolicyAwareVideoPreview {
    // `scans` and `db` are two separate databases, both obtained per context. Tasks, sources and
    // deep jobs live under `scans.engine.db`; media rows and exports live in `db`, which is
    // internal so `retryInternalUpdate` can reach it.
    override val scans: AndroidScanTasks = AndroidScanTasks.get(context)
    internal val db = LibraryDatabase.shared(context)
    private val previewMutex = Mutex()
    private val saveMutex = Mutex()
    override val phoneAvailable: Boolean = true
    override val timeZoneLabel: String
        get() = TimeZone.getDefault().id
    private val appCatalog = InstalledAppCatalog(context, canReadInstalledApps)

    override fun calendarDay(epoch: Long): String = MediaDates.day(epoch)
    override fun dayBound(raw: String, end: Boolean): Long = MediaDates.bound(raw, end)

    // True only below API 30 with READ_EXTERNAL_STORAGE granted, and on API 29 only with legacy
    // external storage. For example, API 28 with the permission gives true, while API 29 without
    // the legacy flag gives false.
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
        // Every engine query first waits for the engine to be ready, so the tables exist before
        // any rawQuery runs.
        scans.engine.ready.await()
        // In the mode query, the CASE sorts running or checking-access tasks ahead of all others.
        // A running task created earlier therefore wins over a paused task created later, and
        // queued tasks never match.
        val sql =
            if (mode == null) "SELECT id FROM tasks WHERE state IN ('Running','CheckingAccess','PauseRequested','CancelRequested') ORDER BY created DESC LIMIT 1"
            else "SELECT id FROM tasks WHERE mode=? AND state!='Queued' ORDER BY CASE WHEN state IN ('Running','CheckingAccess') THEN 0 ELSE 1 END,created DESC LIMIT 1"
        // Bind arguments are passed only in the mode query, because the query without a mode has
        // no placeholder.
        val id = scans.engine.db.readableDatabase.rawQuery(sql, mode?.let { arrayOf(it.name) })
            .use { if (it.moveToFirst()) it.getString(0) else null }
        // Returns null when no task row matched. Otherwise the summary is loaded by id from the
        // same database.
        id?.let { scans.engine.db.summary(it) }
    }

    override suspend fun phoneSource(type: MediaType): ScanSourceId? {
        // A denied permission yields null, so `phoneSources` falls back to an empty default list
        // through `listOfNotNull`.
        if (!phonePermission(type)) return null
        return scans.registerSharedMedia(type)
    }

    override suspend fun phoneSources(type: MediaType): List<ScanSourceId> {
        // All-files access counts only when the injected check and `LegacyStorage.granted` both
        // agree. Otherwise only the single shared-media source for the type is registered.
        val allFiles = allFilesPermission() && withContext(IO) { LegacyStorage.granted(context) }
        val defaults = if (!allFiles) listOfNotNull(phoneSource(type)) else scans.registerSharedDirectories()
        // Below Android R with all-files access, the shared directories already cover storage, so
        // the lookup for app-directory trees is skipped.
        if (allFiles && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return defaults
        // Stored and persisted app-directory trees, one per canonical app directory
        val granted = withContext(IO) {
            // Merges stored non-synthetic source trees with persisted read grants. It keeps only
            // external-storage document URIs that resolve to an app root and still hold persisted
            // read. A URI that throws while being inspected is excluded by runCatching.
            // `distinctBy` keeps the first URI per canonical app directory.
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
        // `distinct` drops a granted tree whose registration returns an id already present in the
        // defaults.
        return (defaults + granted).distinct()
    }
    override suspend fun storageScanProfile() = withContext(IO) {
        // The third flag is true on API 30 and above, or on API 29 when the app is not on legacy
        // external storage.
        StorageScanProfile(LegacyStorage.granted(context), legacyAvailable, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy())
    }
    override suspend fun installedScanApps() = appCatalog.list().apps
    override suspend fun installedScanAppCatalog() = appCatalog.list()
    override suspend fun requestAppListAccess(): PlatformResult<Unit> {
        // When installed apps cannot be read, Denied is returned without invoking the permission
        // callback. Otherwise the callback's true, false or null maps to Success, Denied or
        // Unavailable.
        if (!canReadInstalledApps()) return PlatformResult.Denied
        return when (appListPermission()) { true -> PlatformResult.Success(Unit); false -> PlatformResult.Denied; null -> PlatformResult.Unavailable }
    }
    override suspend fun openAppListSettings() = appCatalog.openSettings()
    override suspend fun appScanLabel(packageName: String) = appCatalog.label(packageName)
    override suspend fun recordAppAccessRestriction(packageName: String) = appCatalog.restricted(packageName)

    @Composable
    override fun AppScanIcon(packageName: String, modifier: Modifier) {
        appCatalog.Icon(packageName, modifier)
    }

    // Without an `AndroidAppSourceAccess`, strategies are empty, resetting is a no-op, and
    // `chooseAppSource` answers Unavailable.
    override suspend fun appStrategies(packageName: String) =
        appSources?.strategies(packageName).orEmpty()

    override suspend fun resetAppAccessLearning(packageName: String) {
        appSources?.resetLearning(packageName)
    }

    override suspend fun chooseAppSource(packageName: String, strategyId: String) =
        appSources?.choose(packageName, strategyId)
            ?: SourceChoice(
                SourceChoiceState.Unavailable,
                message = "应用目录服务未连接",
            )

    override suspend fun chooseFolder(): ScanSourceId? = choose()

    /** 重新取得任务原来目录的访问权限；手动选择的目录必须已登记在该任务的 task_sources 中。 */
    override suspend fun reauthorize(task: ScanTaskId): Boolean {
        // Picks one source tree of the task, ordering blocked sources (non-null `blocked`) first.
        // The result is null when the task has no linked source.
        val expected = withContext(Dispatchers.IO) {
            scans.engine.db.readableDatabase.rawQuery(
                "SELECT s.tree FROM sources s JOIN task_sources t ON t.source=s.id " +
                    "WHERE t.task=? ORDER BY CASE WHEN t.blocked IS NOT NULL THEN 0 ELSE 1 END LIMIT 1",
                arrayOf(task.value),
            ).use { if (it.moveToFirst()) android.net.Uri.parse(it.getString(0)) else null }
        }
        // Media-store sources are reauthorized by re-asking the phone permission for that media
        // type, without showing the folder picker.
        if (expected != null && MediaStoreAccess.isSource(expected)) {
            return phonePermission(MediaStoreAccess.type(expected))
        }
        // Plain file paths depend on all-files access, so that permission is what gets requested.
        if (expected?.scheme == "file") return allFilesPermission()
        // In every other case the user picks a folder again. Cancelling the picker returns false.
        val selected = choose() ?: return false
        val allowed = withContext(Dispatchers.IO) {
            scans.engine.db.readableDatabase.rawQuery(
                "SELECT 1 FROM task_sources WHERE task=? AND source=?", arrayOf(task.value, selected.value),
            ).use { it.moveToFirst() }
        }
        // Throws IllegalArgumentException when the chosen source has no task_sources row for this
        // task, so a different folder is rejected.
        require(allowed) { "请选择本任务原来授权的目录" }
        return true
    }

    override suspend fun legacySource(): ScanSourceId {
        // A denied storage permission throws IllegalStateException before any source is
        // registered.
        check(storagePermission()) { "还未允许读取手机里的文件，请允许访问后重试" }
        return scans.registerLegacyPrimary()
    }

    override suspend fun page(
        task: ScanTaskId,
        filter: MediaFilter,
        upper: Long?,
        offset: Int,
    ): LibraryPage = withContext(Dispatchers.IO) {
        // These steps must run in order: wait for the engine, index the task, copy its rows from
        // the engine database into the library database, then page. Paging first would read rows
        // that have not been synced yet.
        scans.engine.ready.await()
        scans.engine.index(task.value)
        db.sync(scans.engine.db, task.value)
        db.page(task.value, filter, upper, offset)
    }

    // Selection latency is only recorded in debuggable builds.
    private val debugMetrics: Boolean get() = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    override suspend fun items(ids: List<String>): List<LibraryItem> = withContext(Dispatchers.IO) { db.items(ids) }
    override fun selectionDisplayed(id: String, selected: Boolean) = if (debugMetrics) SelectionLatency.displayed(id, selected) else Unit
    override suspend fun select(id: String, selected: Boolean) {
        if (debugMetrics) SelectionLatency.requested(id, selected)
        withContext(Dispatchers.IO) { db.select(id, selected) }
    }

    override suspend fun clearSelection(task: ScanTaskId) {
        withContext(Dispatchers.IO) { db.clearSelection(task.value) }
    }
    override suspend fun selectAll(task: ScanTaskId, filter: MediaFilter, upper: Long) {
        withContext(Dispatchers.IO) { db.all(task.value, filter, upper) }
    }
    @Composable
    override fun Preview(item: LibraryItem, modifier: Modifier, pixels: Int, crop: Boolean, onState: (PreviewFrame) -> Unit) {
        // Video previews go through `LegacyMediaPreview` with this instance as the policy-aware
        // player source. All other kinds render through Glide.
        if (item.kind == MediaType.Video) {
            LegacyMediaPreview(this, item, modifier, pixels, crop, onState)
        } else {
            GlideMediaPreview(item, modifier, pixels, crop, onState)
        }
    }

    override suspend fun preview(id: String, pixels: Int): PreviewFrame {
        // `single()` throws when the id matches no library item or more than one.
        val item = withContext(Dispatchers.IO) { db.items(listOf(id)).single() }
        if (item.kind == MediaType.Photo) return glidePreviewFrame(context, id, pixels)
        // Non-photo previews are rendered one at a time by the bound preview worker.
        return previewMutex.withLock {
            // Large previews take priority: running deep checks are asked to pause.
            if (pixels >= 1024) withContext(Dispatchers.IO) {
                // Only jobs in Running move to PauseRequested, and each gets an explanatory error
                // text. A request for 1080 pixels pauses them; one for 512 does not.
                scans.engine.db.writableDatabase.execSQL("UPDATE deep_jobs SET state='PauseRequested',error='预览优先，深入检查已暂停，可显式继续' WHERE state='Running'")
            }
            val result = CompletableDeferred<Bundle>()
            // This handler is used only to post the unbind onto the main thread in `finally`.
            val handler = Handler(Looper.getMainLooper())
            // Replies arrive on the main looper, and the handler copies the message data into the
            // deferred. `complete` ignores any reply after the first.
            val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
                result.complete(Bundle(message.data)); true
            })
            val connection = AndroidMediaLibraryPreviewConnection(messenger, id, pixels, result)
            try {
                withContext(Dispatchers.Main) {
                    // If `bindService` returns false, `check` throws, and the catch below turns
                    // that into a Failed frame.
                    check(context.bindService(Intent(context, ImagePreviewWorker::class.java), connection, Context.BIND_AUTO_CREATE))
                }
                // Waits at most 20 000 ms for the worker's reply. A timeout surfaces as a
                // TimeoutCancellationException.
                val bundle = withTimeout(20_000) { result.await() }
                withContext(Dispatchers.IO) { bundle.toPreviewFrame() }
            } catch (e: Exception) {
                // Timeouts and ordinary failures become a Failed frame. Any other cancellation is
                // rethrown so the caller's coroutine still cancels.
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                PreviewFrame(null, "Failed", e.message ?: "预览未完成")
            } finally {
                // Unbinding is posted to the main thread even after a failed bind. runCatching
                // swallows the error thrown when the connection was never registered.
                handler.post { runCatching { context.unbindService(connection) } }
            }
        }
    }

    override suspend fun playVideo(id: String) {
        // The access used here is watermarked with a 5000 ms limit.
        playVideo(id, PreviewAccess(true, 5000L))
    }

    override suspend fun playVideo(id: String, access: PreviewAccess) {
        launchVideoPreview(id, access, 0L)
    }

    // Waits up to 40 x 50 ms for a previous player process to go away before launching a new one.
    internal suspend fun resumeVideoPreview(id: String, access: PreviewAccess, position: Long) {
        // A null from `workerPresent` (process list unavailable) falls into `else` and launches at
        // once instead of waiting.
        repeat(40) {
            when (workerPresent(":videoplayer")) {
                true -> delay(50)
                else -> return launchVideoPreview(id, access, position)
            }
        }
        // Reached only after all 40 checks still saw the player process.
        error("播放器仍在释放，请在预览页重新播放")
    }

    private suspend fun launchVideoPreview(id: String, access: PreviewAccess, position: Long) {
        // Only a confirmed running player blocks the launch. An unknown process list lets it
        // proceed.
        check(workerPresent(":videoplayer") != true) { "请先关闭当前视频播放窗口" }
        // Pause running deep scans while the player is in the foreground.
        withContext(Dispatchers.IO) {
            scans.engine.db.writableDatabase.execSQL("UPDATE deep_jobs SET state='PauseRequested' WHERE state='Running'")
        }
        // Watermarked previews are limited to at most 5 seconds.
        val cap = if (access.watermarked) minOf(access.maximumVideoMillis ?: 5_000L, 5_000L).coerceAtLeast(1L) else null
        withContext(Dispatchers.Main) {
            context.startActivity(
                Intent(context, VideoPlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("resource", id)
                    .putExtra("preview-start-ms", position.coerceAtLeast(0L))
                    .putExtra("preview-end-ms", cap ?: -1L)
                    .putExtra("preview-watermarked", access.watermarked)
            )
        }
    }

    override suspend fun saveSelected(task: ScanTaskId): String =
        saveSelectedInternal(task, null)

    override suspend fun saveSelected(task: ScanTaskId, permit: ExportPermit): String =
        saveSelectedInternal(task, permit)

    // `saveMutex` is held across the permission check and the export start, so two saves cannot
    // interleave.
    private suspend fun saveSelectedInternal(task: ScanTaskId, permit: ExportPermit?): String = saveMutex.withLock {
        // Only API 28 and below ask for the write permission; newer versions skip the check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            check(writePermission()) { "需要保存到相册的写权限，也可保存原文件到所选目录" }
        }
        ExportStarter.selected(context, task.value, true, permit)
    }

    override suspend fun saveItemToGallery(id: String): String = saveItemInternal(id, null)

    override suspend fun saveItemToGallery(id: String, permit: ExportPermit): String =
        saveItemInternal(id, permit)


    private suspend fun saveItemInternal(id: String, permit: ExportPermit?): String = saveMutex.withLock {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            check(writePermission()) { "保存到相册需要写权限" }
        }
        // Refuses while an export worker process is confirmed running. A null process list does
        // not block.
        check(workerPresent(":exportworker") != true) { "请等待当前导出完成" }
        // A permit's batch id is reused, so the permit is validated against the same batch row
        // that is inserted.
        val batch = permit?.batchId ?: UUID.randomUUID().toString()
        withContext(Dispatchers.IO) {
            val database = db.writableDatabase
            database.beginTransaction()
            try {
                // Both inserts copy task and version from the media row, creating one queued batch
                // with a single queued item.
                database.execSQL("INSERT INTO exports(id,task,state,created) SELECT ?,task,'Queued',? FROM media WHERE id=?", arrayOf(batch,System.currentTimeMillis(),id))
                database.execSQL("INSERT INTO export_items(batch,id,version,status) SELECT ?,id,version,'Queued' FROM media WHERE id=?", arrayOf(batch,id))
                // If validation throws, `setTransactionSuccessful` is never reached and
                // `endTransaction` rolls back both inserts.
                permit?.let { validateExportPermit(database, batch, it) }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        withContext(Dispatchers.Main) {
            val intent = Intent(context, ImageExportService::class.java).putExtra("batch", batch)
            // API 26 and above require a foreground-service start; older versions use a plain
            // start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent)
            else context.startService(intent)
        }
        // The batch id is returned so the caller can follow it through `exportStatus` and
        // `exports`.
        batch
    }

    override suspend fun saveOriginal(id: String): String? = saveOriginalInternal(id, null)
    override suspend fun saveOriginal(id: String, permit: ExportPermit): String? = saveOriginalInternal(id, permit)
    private suspend fun saveOriginalInternal(id: String, permit: ExportPermit?): String? {
        // `check` throws when the media id has no row. The stored name becomes the suggested
        // document name.
        val source = withContext(Dispatchers.IO) { db.readableDatabase.rawQuery("SELECT name FROM media WHERE id=?", arrayOf(id)).use { check(it.moveToFirst()); it.getString(0) } }
        // Slashes become underscores so the suggestion is a single file name: "a/b.jpg" becomes
        // "a_b.jpg". A cancelled document picker returns null before anything is written.
        val target = document(source.replace('/', '_')) ?: return null
        val batch = permit?.batchId ?: UUID.randomUUID().toString()
        withContext(Dispatchers.IO) {
            val database = db.writableDatabase
            database.beginTransaction()
            try {
                database.execSQL("INSERT INTO exports(id,task,state,created) SELECT ?,task,'Queued',? FROM media WHERE id=?", arrayOf(batch,System.currentTimeMillis(),id))
                // The item stores the chosen document URI and sets `document` to 1. `exports` sums
                // this column to tell document saves from gallery saves.
                database.execSQL("INSERT INTO export_items(batch,id,version,status,target,document) SELECT ?,id,version,'Queued',?,1 FROM media WHERE id=?", arrayOf(batch,target.toString(),id))
                permit?.let { validateExportPermit(database, batch, it) }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
        withContext(Dispatchers.Main) {
            val intent = Intent(context, ImageExportService::class.java).putExtra("batch", batch)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent)
            else context.startService(intent)
        }
        return batch
    }


    // Whether this app's process with the given name suffix is running; null if the process list is unavailable.
    private fun workerPresent(suffix: String): Boolean? {
        // Matches both this app's uid and the exact process name, formed as package name plus
        // suffix (for example ":exportworker").
        val activities = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Returns null when the system gives no process list. Callers read null as not running in
        // their `!= true` checks, but as unknown in their `== false` checks.
        val processes = activities.runningAppProcesses ?: return null
        return processes.any { it.uid == Process.myUid() && it.processName == "${context.packageName}$suffix" }
    }

    override suspend fun recoveredPage(kind: MediaType?, offset: Int): RecoveredPage =
        withContext(Dispatchers.IO) { RecoveredMediaStore(context, db).page(kind, offset) }

    @Composable
    override fun RecoveredPreview(
        item: RecoveredMedia,
        modifier: Modifier,
        pixels: Int,
        crop: Boolean,
        onState: (PreviewFrame) -> Unit,
    ) {
        PublishedMediaPreview(context, item, modifier, pixels, crop, onState)
    }

    override suspend fun resaveRecovered(ids: List<String>): String? = resaveInternal(ids, null)

    override suspend fun resaveRecovered(ids: List<String>, permit: ExportPermit): String? =
        resaveInternal(ids, permit)

    private suspend fun resaveInternal(ids: List<String>, permit: ExportPermit?): String? {
        saveMutex.withLock {
            // API 29 and above pass without asking. Older versions need the write permission
            // before a batch is created.
            check(Build.VERSION.SDK_INT > 28 || writePermission()) { "保存到相册需要写权限" }
            check(workerPresent(":exportworker") != true) { "请等待当前导出完成" }
            // The store creates the batch (and validates any permit) before the service is started
            // with its id.
            val batch = withContext(Dispatchers.IO) {
                RecoveredMediaStore(context, db).createExport(ids, permit)
            }
            withContext(Dispatchers.Main) {
                val intent = Intent(context, ImageExportService::class.java).putExtra("batch", batch)
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            }
            // Returning inside `withLock` returns from `resaveInternal` and releases the mutex on
            // the way out.
            return batch
        }
    }

    override suspend fun openRecovered(id: String) {
        val (uri, type) = withContext(Dispatchers.IO) {
            val target = RecoveredMediaStore(context, db).target(id)
            // Opening and immediately closing a descriptor confirms the copy is still readable. A
            // null descriptor raises an error instead of launching a viewer.
            context.contentResolver.openAssetFileDescriptor(target, "r")?.use { }
                ?: error("此副本已不可用")
            // The MIME type comes from the library item's kind: video for videos, image for
            // everything else.
            target to if (db.items(listOf(id)).single().kind == MediaType.Video) "video/*" else "image/*"
        }
        withContext(Dispatchers.Main) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }
    }

    override suspend fun openDeviceGallery(batchId: String?) = withContext(Dispatchers.IO) {
        ExportStatusReader.open(context, batchId)
    }
    override suspend fun exportStatus(id: String) = withContext(Dispatchers.IO) {
        ExportStatusReader.read(context, id)
    }
    override suspend fun exports() = withContext(Dispatchers.IO) {
        // Without a live export worker process, running and cancel-requested batches cannot progress any further.
        if (workerPresent(":exportworker") == false) {
            db.writableDatabase.execSQL("UPDATE exports SET state='Interrupted' WHERE state='Running'")
            db.writableDatabase.execSQL("UPDATE exports SET state='Cancelled' WHERE state='CancelRequested'")
        }
        // Reports the 40 newest batches with total, published and failed item counts. LEFT JOIN
        // keeps batches without items at a count of 0, and COALESCE turns their document sum into
        // 0.
        db.readableDatabase.rawQuery("SELECT b.id,b.state,COUNT(x.id),SUM(CASE WHEN x.status='Published' THEN 1 ELSE 0 END),SUM(CASE WHEN x.status='Failed' THEN 1 ELSE 0 END),b.error,COALESCE(SUM(x.document),0) FROM exports b LEFT JOIN export_items x ON b.id=x.batch GROUP BY b.id ORDER BY b.created DESC LIMIT 40", null).use {
            // The last field is true when no item was a document save. For example, a gallery-only
            // batch has a document sum of 0 and gives true.
            buildList { while (it.moveToNext()) add(ExportSummary(it.getString(0), it.getString(1), it.getLong(2), it.getLong(3), it.getLong(4), it.getString(5), it.getLong(6)==0L)) }
        }
    }
    override suspend fun retryExport(id: String) = retryInternal(id, null)
    override suspend fun retryExport(id: String, permit: ExportPermit) = retryInternal(id, permit)
    private suspend fun retryInternal(id: String, permit: ExportPermit?) {
        // Retrying waits until no export worker is confirmed running; a null process list lets it
        // continue.
        if (workerPresent(":exportworker") == true) error("正在等待上一次保存退出")
        // The permit is validated before the batch is requeued, and the service is started only
        // after that update returns.
        withContext(Dispatchers.IO) { retryInternalUpdate(permit, this@AndroidMediaLibrary, id) }
        withContext(Dispatchers.Main) { val intent=Intent(context, com.rennefen.recovery.recovery.ImageExportService::class.java).putExtra("batch", id); if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent) }
    }
    override suspend fun cancelExport(id: String) = withContext(Dispatchers.IO) {
        // Completed batches are left unchanged. The updated row count is dropped so the call
        // returns Unit.
        db.writableDatabase.update("exports", values("state" to "CancelRequested"), "id=? AND state!='Completed'", arrayOf(id))
        Unit
    }
    override suspend fun openExport(id: String) {
        // Opens the first published item's target, typed by its media kind. With no published
        // item, the method returns without starting anything.
        val uri = withContext(Dispatchers.IO) { db.readableDatabase.rawQuery("SELECT x.target,m.kind FROM export_items x JOIN media m ON m.id=x.id WHERE x.batch=? AND x.status='Published' LIMIT 1", arrayOf(id)).use { cursor -> if (cursor.moveToFirst()) Uri.parse(cursor.getString(0)) to (if (cursor.getString(1)=="Video") "video/*" else "image/*") else null } } ?: return
        withContext(Dispatchers.Main) { context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri.first, uri.second).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
    }

    override suspend fun deep(parent: String, kind: String) {
        // Only one deep-check worker may run. A confirmed running one blocks the request, while an
        // unknown process list does not.
        check(workerPresent(":deepworker") != true) { "请等待当前深入检查停止后继续" }
        withContext(Dispatchers.Main) {
            val intent = Intent(context, DeepCacheService::class.java)
                .putExtra("parent", parent).putExtra("kind", kind)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }
    }

    override suspend fun pauseDeep(parent: String): Unit = withContext(Dispatchers.IO) {
        // Only jobs that are still running or checking access are asked to pause.
        scans.engine.db.writableDatabase.update("deep_jobs", values("state" to "PauseRequested"),
            "parent=? AND state IN ('Running','CheckingAccess')", arrayOf(parent))
    }
    override suspend fun deepStatus(task: ScanTaskId?): List<DeepSummary> = withContext(Dispatchers.IO) {
        // Without a worker process, running jobs are marked interrupted and pending pauses become paused.
        if (workerPresent(":deepworker") == false) {
            // Jobs in CheckingAccess are marked interrupted too, so no job stays stuck in an
            // active state.
            scans.engine.db.writableDatabase.execSQL("UPDATE deep_jobs SET state='Interrupted',error='工作进程已结束，请显式继续' WHERE state IN ('Running','CheckingAccess')")
            scans.engine.db.writableDatabase.execSQL("UPDATE deep_jobs SET state='Paused' WHERE state='PauseRequested'")
        }
        // The task id is bound only when a filter is present; without a task, every job is listed.
        val filter = if (task != null) "WHERE e.task=?" else ""
        // Joining entries orders jobs by their parent's sequence, newest first, limited to 20. The
        // LEFT JOIN counts derived rows per parent, giving 0 when none exist.
        val sql = "SELECT j.parent,j.state,j.offset,j.bytes,COUNT(d.id),j.error FROM deep_jobs j JOIN entries e ON e.id=j.parent LEFT JOIN derived d ON d.parent=j.parent $filter GROUP BY j.parent ORDER BY e.sequence DESC LIMIT 20"
        scans.engine.db.readableDatabase.rawQuery(sql, task?.let { arrayOf(it.value) }).use { c -> buildList { while (c.moveToNext()) add(DeepSummary(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getLong(4), c.getString(5))) } }
    }
}

/**
 * Default for all-files access: always reports not granted.
 */
internal suspend fun androidMediaLibraryFalseCheck(): Boolean = false

/**
 * Default for app-list access: null, which `requestAppListAccess` reports as Unavailable.
 */
internal suspend fun androidMediaLibraryNullCheck(): Boolean? = null

/**
 * Returns false for every media type.
 */
internal suspend fun androidMediaLibraryTypeCheck(type: MediaType): Boolean = false

// Sends the preview request once the preview service is bound; the reply arrives via `reply`.
class AndroidMediaLibraryPreviewConnection(
    private val reply: Messenger,
    private val id: String,
    private val pixels: Int,
    private val deferred: CompletableDeferred<Bundle>
) : ServiceConnection {
    /**
     * Sends message code 1 carrying the id, pixel size and reply messenger. A failed send
     * completes the deferred exceptionally, and `preview` reports that as a Failed frame.
     */
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        runCatching {
            Messenger(binder).send(Message.obtain(null, 1).apply {
                replyTo = reply
                data = Bundle().apply { putString("id", id); putInt("pixels", pixels) }
            })
        }.onFailure { deferred.completeExceptionally(it) }
    }
    /**
     * A dropped worker fails the pending request with an IOException. If a reply already completed
     * the deferred, this call has no effect.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        deferred.completeExceptionally(IOException("预览进程已退出"))
    }
}

/**
 * Runs on the caller's dispatcher, which is IO in `retryInternal`. A permit that fails validation
 * throws before the batch is touched. Otherwise the batch returns to Queued unless it is
 * Completed, and the number of updated rows is returned.
 */
private suspend fun retryInternalUpdate(permit: ExportPermit?, library: AndroidMediaLibrary, id: String): Int {
    permit?.let { validateExportPermit(library.db.writableDatabase, id, it) }
    return library.db.writableDatabase.update("exports", values("state" to "Queued"), "id=? AND state!='Completed'", arrayOf(id))
}
