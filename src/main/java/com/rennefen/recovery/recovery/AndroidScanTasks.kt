/*
 * Implements ScanTasks on Android as a process-wide singleton wrapped around a ScanCoordinator.
 * Each call first awaits engine.ready, does its database work on Dispatchers.IO, and most
 * registrations and task creation then call engine.changed() so revision-driven flows query again.
 * Start and Resume reserve a slot in the coordinator and then ask ScanTaskService to run the task,
 * while other actions go straight to the coordinator. The observe methods map each revision to a
 * fresh summary or page and drop values equal to the previous one.
 */
package com.rennefen.recovery.recovery

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Process

import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanAction
import com.rennefen.recovery.core.recovery.ScanActionReceipt
import com.rennefen.recovery.core.recovery.ScanEntryPage
import com.rennefen.recovery.core.recovery.ScanPageQuery
import com.rennefen.recovery.core.recovery.ScanRequest
import com.rennefen.recovery.core.recovery.ScanSource
import com.rennefen.recovery.core.recovery.ScanSourceId
import com.rennefen.recovery.core.recovery.ScanTaskId
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import com.rennefen.recovery.core.recovery.ScanTasks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class AndroidScanTasks private constructor( context: Context) : ScanTasks {
    private val app = context.applicationContext
    init {
        // From API 28 the name comes straight from Application, while older releases search the
        // running processes for this pid, which yields null if none matches.
        val process = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName()
        else
            context.getSystemService(ActivityManager::class.java)
                ?.runningAppProcesses
                ?.firstOrNull { it.pid == Process.myPid() }
                ?.processName
        // A null or different process name fails here with IllegalStateException, and because this
        // init block runs before the engine property below, a secondary process never builds a
        // coordinator.
        check(process == app.packageName) { "扫描协调器只能由App主进程持有" }
    }
    internal val engine = ScanCoordinator(app)
    suspend fun registerGrantedTree(tree: Uri, returnedFlags: Int): ScanSourceId {
        engine.ready.await()
        return withContext(Dispatchers.IO) {
            engine.db.register(tree, returnedFlags, false)
        }.also { engine.changed() }
    }
    suspend fun registerLegacyPrimary(): ScanSourceId { engine.ready.await()
        return withContext(Dispatchers.IO) {
            engine.db.registerLegacy(LegacyStorage.root(app).path)
        }.also { engine.changed() }
    }

    suspend fun registerSharedDirectories(): List<ScanSourceId> { engine.ready.await()
        return withContext(Dispatchers.IO) {
            // Registers one source per root in the order roots returns them, then signals a single
            // change for the whole batch.
            LegacyStorage.roots(app).map { engine.db.registerLegacy(it.path) }
        }.also { engine.changed() }
    }

    suspend fun registerSharedMedia(type: MediaType): ScanSourceId { engine.ready.await()
        return withContext(Dispatchers.IO) {
            // The access check runs before the record is written, so if it throws, no media source
            // is registered.
            MediaStoreAccess.check(app, MediaStoreAccess.collection(type))
            engine.db.registerMedia(type)
        }.also { engine.changed() }
    }

    suspend fun registerDebugFixture(mode: String): ScanSourceId {
        require(app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0)
        // Allows only letters, digits, underscore and hyphen, so mode cannot add path segments or
        // query parts to the fixture URI.
        require(mode.matches(Regex("[a-zA-Z0-9_-]+")))
        engine.ready.await()
        return withContext(Dispatchers.IO) {
            val uri = Uri.parse("content://${app.packageName}.p1fixture/tree/$mode")
            engine.db.register(uri, 0, true) }
    }
    override suspend fun sources(): List<ScanSource> { engine.ready.await(); return withContext(Dispatchers.IO) { engine.db.sources() } }
    override suspend fun create(request: ScanRequest): ScanTaskId = createForDebug(request, 0)
    suspend fun createForDebug(request: ScanRequest, batchDelayMillis: Long): ScanTaskId {
        // Infix and binds tighter than !=, so this reads as (flags and FLAG_DEBUGGABLE) != 0: a
        // delay of 0 always passes, while 500 passes only in a debuggable build.
        require(batchDelayMillis == 0L || app.applicationInfo.flags and
            android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0)
        // Even debuggable builds are capped, so 1500 is rejected here.
        require(batchDelayMillis in 0..1000)
        engine.ready.await()
        return withContext(Dispatchers.IO) {
            engine.db.create(request, batchDelayMillis)
        }.also { engine.changed() }
    }
    override suspend fun command(taskId: ScanTaskId, action: ScanAction): ScanActionReceipt {
        engine.ready.await()
        // Only Start and Resume need a service, and every other action is answered by the
        // coordinator directly.
        if (action != ScanAction.Start && action != ScanAction.Resume)
            return engine.command(taskId.value, action)
        val reservation = engine.reserveStart(taskId.value, action)
        // Rejected reservations and ones already active or reserved are returned unchanged, so a
        // repeated Start never launches a second service request.
        if (!reservation.accepted || reservation.reason == "already_active" ||
            reservation.reason == "already_reserved") return reservation
        return try {
            val intent = Intent(app, ScanTaskService::class.java)
                .putExtra("task", taskId.value).putExtra("action", action.name)
            // API 26 and later need startForegroundService for a service started this way, and the
            // receipt only confirms the request, not that the task is running.
            if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(intent)
            else app.startService(intent)
            ScanActionReceipt(true, "Service requested; observe actual state")
        } catch (throwable: Exception) {
            android.util.Log.w("RecoveryScan",
                "fgs_start_failed class=${throwable.javaClass.simpleName}")
            // Release the reservation and report why the service could not start
            engine.startDenied(taskId.value).copy(reason = "ForegroundStartDenied:" +
                throwable.javaClass.simpleName)
        }
    }
    override fun observeTask(taskId: ScanTaskId): Flow<ScanTaskSummary?> =
        engine.revision.map {
            engine.ready.await()
            withContext(Dispatchers.IO) {
                // A runtime failure for this task wins, then the coordinator's live summary, and
                // only when neither matches is the stored summary read, e.g. a task that is not
                // current comes from the database.
                engine.runtimeFailure?.takeIf { it.id == taskId }
                    ?: engine.current.value?.takeIf { it.id == taskId }
                    ?: engine.db.summary(taskId.value)
            }
        }.distinctUntilChanged()
    override suspend fun page(query: ScanPageQuery): ScanEntryPage {
        engine.ready.await(); return withContext(Dispatchers.IO) { engine.db.page(query) } }
    /**
     * page awaits readiness itself, so each revision triggers a full query before
     * distinctUntilChanged compares pages.
     */
    override fun observePage(query: ScanPageQuery): Flow<ScanEntryPage> = engine.revision
        .map { page(query) }.distinctUntilChanged()
    override suspend fun recentTasks(limit: Int): List<ScanTaskSummary> {
        engine.ready.await(); return withContext(Dispatchers.IO) { engine.db.recent(limit) } }
    companion object {
        @Volatile private var instance: AndroidScanTasks? = null
        /**
         * Double-checked locking on the volatile field, where only the first caller's context is
         * used and later calls ignore theirs.
         */
        fun get(context: Context): AndroidScanTasks = instance ?: synchronized(this) {
            instance ?: AndroidScanTasks(context).also { instance = it } }
    }
}
