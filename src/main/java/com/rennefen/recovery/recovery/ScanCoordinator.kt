/*
 * Runs one scan task at a time by binding a separate worker service process, feeding it directory
 * or content jobs from ScanDatabase and recording the batches and results it sends back. Public
 * calls, service callbacks, worker replies and a 500 ms tick all become lambdas on the events
 * channel, which one coroutine runs one at a time, so the plain mutable fields are changed one
 * event at a time. Each worker binding gets a fresh token, and replies or callbacks carrying an
 * older token are dropped. Stopping a worker has two phases: a stop message, then killing and
 * confirming the process is gone before the task moves to its next job or a final state. Callers
 * must await ready, which completes after leftover workers are killed and the database recovers.
 */
package com.rennefen.recovery.recovery

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.PowerManager
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import com.rennefen.recovery.core.recovery.ScanAction
import com.rennefen.recovery.core.recovery.ScanActionReceipt
import com.rennefen.recovery.core.recovery.ScanInterruption
import com.rennefen.recovery.core.recovery.ScanMode
import com.rennefen.recovery.core.recovery.ScanTaskState
import com.rennefen.recovery.core.recovery.ScanTaskSummary
import com.rennefen.recovery.core.recovery.ScanTransitions
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

class ScanCoordinator(private val app: Context) {
    val db = ScanDatabase(app)
    /**
     * Completes after startup cleanup and db.recover() finish, or completes exceptionally if they
     * throw; command, reserveStart, the pending forwarder and the index loop all wait on it.
     */
    val ready = CompletableDeferred<Unit>()
    /**
     * Only ever incremented, by changed(), so observers know to re-read state.
     */
    val revision = MutableStateFlow(0L)
    /**
     * Summary of the active task, or of the runtime failure after emergencyStorageFailure; publish
     * sets it to null when nothing is active.
     */
    val current = MutableStateFlow<ScanTaskSummary?>(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The serial work queue: the loop started in init runs each lambda to completion before taking
     * the next. Capacity 64 makes send suspend when full, while the tick uses trySend and is
     * skipped instead.
     */
    private val events = Channel<suspend () -> Unit>(64)
    /**
     * Conflated, so a burst of publish calls leaves only the latest task id waiting for the index
     * loop.
     */
    private val indexRequests = Channel<String>(Channel.CONFLATED)
    /**
     * Unlimited, so enqueue never suspends or drops and main-thread callbacks can hand work off at
     * once.
     */
    private val pending = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    private val main = Handler(Looper.getMainLooper())
    private var connection: WorkerConnection? = null
    private var wake: PowerManager.WakeLock? = null
    private var active: String? = null
    private var job: DirectoryJob? = null
    private var content: ContentJob? = null
    private var contentActive: String? = null
    /**
     * Content item id mapped to its start time; insertion order is used to pick the first and last
     * started items.
     */
    private val contentInFlight = mutableMapOf<String, Long>()
    /**
     * Timeout or death count per content source id: reaching 3 isolates the source, a successful
     * result removes the entry, and each new start clears all counts.
     */
    private val failedWorkers = mutableMapOf<String, Int>()
    /**
     * Incremented for every worker binding and compared against each reply and connection
     * callback.
     */
    private var token = 0L
    private var messenger: Messenger? = null
    private var lastProgress = 0L
    private var lastPublish = 0L
    /**
     * Null while the worker runs normally; otherwise NEXT, PAUSE, CANCEL or INTERRUPT, which
     * decides what reclaimed() does once the worker is gone.
     */
    private var stopMode: String? = null
    /**
     * Time the stop request was sent; tick kills from 500 ms after it and quarantines past 3000
     * ms.
     */
    private var stopAt = 0L
    private var interruption: ScanInterruption? = null
    private var wakeAt = 0L
    /**
     * Start id and instance of the service call that last drove the coordinator, handed back when
     * the foreground owner is stopped.
     */
    private var ownerStartId = 0
    private var ownerInstance: String? = null
    private var workerPid = 0
    /**
     * Task that won reserveStart and awaits its service command; other starts are refused
     * meanwhile.
     */
    private var reserved: String? = null
    /**
     * Set when leftover worker processes cannot be confirmed dead or after a storage failure; no
     * task may start while it is set.
     */
    private var quarantined = false
    @Volatile
    internal var runtimeFailure: ScanTaskSummary? = null
    /**
     * Worker replies arrive here on the main thread. The Message is recycled after the handler
     * returns, so only what and a copied Bundle are queued.
     */
    private val response = Messenger(Handler(Looper.getMainLooper()) { message ->
        val bundle = Bundle(message.data)
        val what = message.what
        // Main.immediate starts the send inline on the main thread; if the event queue is full the
        // send suspends rather than blocking the handler.
        scope.launch(Dispatchers.Main.immediate) { events.send { message(what, bundle) } }
        true
    })

    init {
        scope.launch {
            try {
                val workers = ownedWorkers()
                // A null process list means workers cannot be checked, so starts are blocked.
                if (workers == null) quarantined = true else {
                    workers.forEach { android.os.Process.killProcess(it) }
                    // After killing, the list is rechecked 500 ms later; quarantine stays off only
                    // when it comes back readable and empty.
                    if (workers.isNotEmpty()) {
                        delay(500)
                        quarantined = ownedWorkers()?.isEmpty() != true
                    }
                }
                db.recover()
                ready.complete(Unit)
                changed()
            } catch (error: Exception) {
                ready.completeExceptionally(error)
            }
            // Any exception thrown by an event is treated as a storage failure, which fails the
            // task and quarantines the engine.
            for (event in events) {
                try { event() } catch (_: Exception) { emergencyStorageFailure() }
            }
        }
        scope.launch {
            ready.await()
            val index = LibraryDatabase.shared(app)
            for (task in indexRequests) {
                try {
                    // Keep syncing while full pages of 512 rows come back
                    while (isActive) {
                        // Example: a sync returning 512 rows yields and syncs again; one returning
                        // 300 ends this request.
                        if (index.sync(db, task) < 512) break
                        yield()
                    }
                } catch (error: CancellationException) {
                    // Scope cancellation must propagate, so it is rethrown before the general
                    // catch logs and continues.
                    throw error
                } catch (error: Exception) {
                    Log.w("RecoveryIndexProfile", "sync_failed task=$task", error)
                }
            }
        }
        // Every 500 ms a tick is offered to the event queue; if the queue is full the tick is
        // dropped, so ticks never pile up.
        scope.launch(Dispatchers.Default) { while (isActive) { delay(500); events.trySend { tickOnce() } } }
        // Callbacks pass through one forwarder so they reach the event queue in the order they arrived.
        scope.launch { ready.await(); for (block in pending) events.send(block) }
    }

    /**
     * Compare-and-set loop, so the increment is atomic from any thread.
     */
    fun changed() { do { val value = revision.value } while (!revision.compareAndSet(value, value + 1)) }
    internal fun index(task: String) { indexRequests.trySend(task) }
    /**
     * Blocks run on the event loop only after ready completes, in the order they were enqueued.
     */
    private fun enqueue(block: suspend () -> Unit) { pending.trySend(block) }

    /**
     * Runs handle() on the event loop and suspends for its receipt; if handle throws, the caller
     * gets the error and the loop runs emergencyStorageFailure.
     */
    suspend fun command(task: String, action: ScanAction) = run {
        ready.await(); val result = CompletableDeferred<ScanActionReceipt>()
        events.send { executeCommand(result, task, action) }
        result.await()
    }

    /**
     * Reserves the engine for task before the foreground service starts, moving it to
     * CheckingAccess; the later Start or Resume through serviceCommand consumes the reservation in
     * handle.
     */
    suspend fun reserveStart(task: String, action: ScanAction) = run {
        ready.await(); val response = CompletableDeferred<ScanActionReceipt>()
        // Errors complete the reply exceptionally and are rethrown so the event loop still handles
        // them.
        events.send {
            try {
                // Quarantine lifts once the worker list is readable and empty.
                if (quarantined && ownedWorkers()?.isEmpty() == true) quarantined = false
                // Resuming a task whose failure never reached the database first stores it as
                // Interrupted with StorageFailure, so the transition check below works from the
                // stored state.
                if (runtimeFailure?.id?.value == task && !runtimeFailure!!.durableState && action == ScanAction.Resume) { db.releaseRunning(task); db.setState(task, ScanTaskState.Interrupted, ScanInterruption.StorageFailure); runtimeFailure = null }
                if (runtimeFailure?.id?.value == task && runtimeFailure!!.durableState && action == ScanAction.Resume) runtimeFailure = null
                val state = db.state(task)
                response.complete(when {
                    // Checks run in this order: a non-durable failure of another task blocks every
                    // start until that task is resumed.
                    runtimeFailure != null && !runtimeFailure!!.durableState && runtimeFailure!!.id.value != task -> ScanActionReceipt(false, "Repair the unpersisted failed task first")
                    quarantined -> ScanActionReceipt(false, "Worker termination unconfirmed")
                    // Repeating a start for the task that already holds the engine or the
                    // reservation is accepted without change.
                    active != null -> ScanActionReceipt(active == task, if (active == task) "already_active" else "Another task owns the engine")
                    reserved != null -> ScanActionReceipt(reserved == task, if (reserved == task) "already_reserved" else "Another task is starting")
                    state == null || ScanTransitions.requested(state, action) != ScanTaskState.CheckingAccess -> ScanActionReceipt(false, "Invalid state")
                    else -> { reserved = task; db.setState(task, ScanTaskState.CheckingAccess); current.value = db.summary(task); changed(); ScanActionReceipt(true) }
                })
            } catch (error: Exception) { response.completeExceptionally(error); throw error }
        }
        response.await()
    }

    /**
     * When the command is refused and nothing is running, the foreground owner started for it is
     * stopped.
     */
    fun serviceCommand(task: String, action: ScanAction, startId: Int, instance: String) = enqueue { ownerStartId = startId; ownerInstance = instance; val receipt = handle(task, action); if (!receipt.accepted && active == null) stopForegroundOwner() }
    /**
     * Drops the reservation and, unless the task is already running, marks it Interrupted with
     * ForegroundStartDenied.
     */
    suspend fun startDenied(task: String) = run { val result = CompletableDeferred<ScanActionReceipt>(); events.send { try { if (reserved == task) reserved = null; if (active != task) db.setState(task, ScanTaskState.Interrupted, ScanInterruption.ForegroundStartDenied); publish(true); result.complete(ScanActionReceipt(false, "Foreground service start denied")) } catch (error: Exception) { result.completeExceptionally(error); throw error } }; result.await() }
    /**
     * A non-null instance limits the interrupt to the service instance that owns the run.
     */
    fun interrupt(reason: ScanInterruption, instance: String? = null) = enqueue { interruptIfActive(instance, reason) }

    /**
     * Start and Resume claim the engine and bind the first worker. Other actions stop a running
     * worker, leaving the final state to reclaimed, or set Paused or Cancelled at once for a task
     * that is not running.
     */
    private suspend fun handle(task: String, action: ScanAction): ScanActionReceipt {
        val state = db.state(task) ?: return ScanActionReceipt(false, "Missing task")
        val target = ScanTransitions.requested(state, action) ?: return ScanActionReceipt(false, "Invalid state")
        if (action == ScanAction.Start || action == ScanAction.Resume) {
            if (quarantined) return ScanActionReceipt(false, "Previous worker termination unconfirmed")
            if (active != null) return ScanActionReceipt(active == task, if (active == task) "Already active" else "Another task owns the engine")
            if (target != ScanTaskState.CheckingAccess) return ScanActionReceipt(false, "No start transition")
            if (reserved != null && reserved != task) return ScanActionReceipt(false, "Another task is starting")
            reserved = null; active = task; failedWorkers.clear()
            // The flag is true only on Android 13 and later when notification permission is
            // missing.
            db.begin(task, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            acquireWake(); publish(true); nextDirectory(); return ScanActionReceipt(true)
        }
        if (target == state) return ScanActionReceipt(true, "No change")
        // Any action other than Cancel is recorded as a user pause.
        db.setState(task, target, if (action == ScanAction.Cancel) ScanInterruption.UserCancel else ScanInterruption.UserPause)
        // A running task is only asked to stop here; Paused or Cancelled is written by reclaimed
        // once the worker is gone, or Interrupted if termination times out.
        if (active == task) stop(if (action == ScanAction.Cancel) "CANCEL" else "PAUSE") else { if (reserved == task) reserved = null; db.releaseRunning(task); db.setState(task, if (action == ScanAction.Cancel) ScanTaskState.Cancelled else ScanTaskState.Paused); changed() }
        publish(true); return ScanActionReceipt(true, "Accepted; terminal state follows worker exit")
    }

    /**
     * Non-reference-counted partial wake lock with a 120 s timeout, re-acquired by tick every 60 s
     * so it does not lapse mid-scan; failures are ignored.
     */
    private fun acquireWake() = try {
        wake = (app.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Recovery:directory-enumeration").apply { setReferenceCounted(false); acquire(120_000); wakeAt = SystemClock.elapsedRealtime() }
    } catch (_: Exception) { }

    /**
     * Pids of this uid's scanworker processes, or null when the system returns no process list;
     * callers treat null as unknown, not as empty.
     */
    private fun ownedWorkers(): List<Int>? = (app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses?.filter { it.uid == android.os.Process.myUid() && it.processName == "${app.packageName}:scanworker" }?.map { it.pid }

    /**
     * Pending content inspection is preferred over the next directory; with neither, the task is
     * finished and the owner released.
     */
    private suspend fun nextDirectory() {
        val task = active ?: return
        content = db.nextContent(task); contentActive = null; contentInFlight.clear()
        job = if (content == null) db.next(task) else null
        if (job == null && content == null) { db.finish(task); publish(true); finishOwner(); return }
        // The new token makes replies from the previous worker stale, and the progress time
        // restarts the silence timeout.
        token += 1; lastProgress = SystemClock.elapsedRealtime(); stopMode = null; workerPid = 0; messenger = null
        val bound = WorkerConnection(token); connection = bound
        // A refused or throwing bind is queued back as a worker death.
        main.post { try { if (!app.bindService(Intent(app, SafEnumerationService::class.java), bound, Context.BIND_AUTO_CREATE)) enqueue { workDied() } } catch (_: Exception) { enqueue { workDiedRetry() } } }
        publish(true)
    }

    /**
     * While a stop is pending, only the pid report and the stop acknowledgement are acted on.
     */
    private suspend fun message(what: Int, b: Bundle) {
        if (b.getLong("token") != token || active == null) return
        // Worker reports its process id
        if (what == 4) { workerPid = b.getInt("pid"); if (stopMode != null) android.os.Process.killProcess(workerPid); return }
        // Worker acknowledged the stop request
        if (what == 10 && stopMode != null) { terminateAcknowledgedWorker(); return }
        if (stopMode != null) return
        // Every accepted reply counts as progress for the silence timeout.
        lastProgress = SystemClock.elapsedRealtime()
        when (what) {
            5 -> db.heartbeat(active!!)
            6 -> { db.accessVerified(job!!); publish(true) }
            // Directory entry batch
            7 -> {
                @Suppress("DEPRECATION") val rows = b.getParcelableArrayList<Bundle>("rows").orEmpty()
                // A batch of more than 128 rows throws, which the event loop turns into a storage
                // failure.
                if (rows.size > 128) throw IllegalArgumentException("Worker batch exceeds contract")
                // Size and modified are optional; an issue name that valueOf does not know throws.
                val entries = rows.map { row -> NativeEntry(row.getString("document")!!, row.getString("name")!!, row.getString("mime")!!, row.getBoolean("directory"), if (row.containsKey("size")) row.getLong("size") else null, if (row.containsKey("modified")) row.getLong("modified") else null, row.getString("issue")?.let(ScanInterruption::valueOf)) }
                // Only a batch that db.batch accepts is published and acknowledged.
                if (db.batch(job!!, entries)) {
                    // In Images or Videos mode the accepted entries may produce a content job,
                    // whose item ids go out with the ack.
                    if (db.mode(job!!.task) in setOf(ScanMode.Images, ScanMode.Videos)) content = db.pendingBatch(job!!, entries)
                    publish(false)
                    // The token is captured now, so a delayed ack for a replaced worker fails
                    // ack's token check. Example: pacing 200 waits 200 ms in paceAck, then queues
                    // the ack.
                    val acknowledgement = token; val delayMs = job!!.pacing
                    if (delayMs == 0L) ack(acknowledgement, includePending = true) else scope.launch { paceAck(delayMs, acknowledgement) }
                }
            }
            // Directory finished
            8 -> { job?.let(db::directoryDone); stop("NEXT"); terminateAcknowledgedWorker() }
            // A missing reason defaults to ProviderError.
            9 -> workerFailed(b.getString("reason")?.let(ScanInterruption::valueOf) ?: ScanInterruption.ProviderError)
            // Content item inspection started
            11 -> { val id = b.getString("id")!!; check(content!!.items.any { it.id == id } && id !in contentInFlight && contentInFlight.size < 16); contentInFlight[id] = SystemClock.elapsedRealtime(); contentActive = contentInFlight.keys.lastOrNull() }
            // Content inspection results
            13 -> {
                @Suppress("DEPRECATION") val rows = b.getParcelableArrayList<Bundle>("results").orEmpty()
                // 1 to 8 rows with distinct ids, each already in flight; the start handler above
                // allows at most 16 in flight. Failed checks throw into the storage-failure path.
                check(rows.isNotEmpty() && rows.size <= 8)
                val results = rows.map { row -> ContentResult(row.getString("id")!!, row.getString("image")?.let(ImageRecord::decode), row.getString("video")?.let(VideoRecord::decode)) }
                check(results.map { it.id }.distinct().size == results.size && results.all { it.id in contentInFlight })
                // On acceptance, each success clears its source's failure count, and finished
                // items leave the in-flight map. The earliest item still running becomes the
                // current one before the plain ack.
                if (db.contentResults(content!!, results)) { results.forEach { result -> if ((result.video?.failure ?: result.image?.failure) == null) failedWorkers.remove(content!!.source.id) }; results.forEach { contentInFlight.remove(it.id) }; contentActive = contentInFlight.keys.firstOrNull(); publish(false); ack(token, includePending = false) }
            }
        }
    }

    /**
     * Sends what 2 only for the current token with no stop pending; includePending attaches the
     * current content item ids. A failed send counts as a worker death.
     */
    private fun ack(run: Long, includePending: Boolean = false) { if (run == token && stopMode == null) try { messenger?.send(Message.obtain(null, 2).apply { data = Bundle().apply { putLong("token", run); if (includePending) putStringArrayList("pending", ArrayList(content?.items?.map { it.id }.orEmpty())) } }) } catch (_: RemoteException) { workerFailed(ScanInterruption.WorkerDied) } }
    /**
     * Blames the right unit. With a directory job and a current item, the item fails and the
     * task's running mark is released. With only a content job, the current or first item fails.
     * Otherwise the directory fails, with the last argument false for MissingDirectory and
     * ReadFailed. ProviderTimeout becomes ContentTimeout for items. Timeouts and deaths count
     * toward isolating the source, then the worker is stopped with NEXT.
     */
    private fun workerFailed(reason: ScanInterruption) { val directoryFailure = job; val media = contentActive; if (directoryFailure != null && media != null) { db.contentFailure(content!!, media, if (reason == ScanInterruption.ProviderTimeout) ScanInterruption.ContentTimeout else reason); db.releaseRunning(directoryFailure.task) } else if (directoryFailure == null) { val active = content ?: return; val failed = media ?: active.items.firstOrNull()?.id ?: return; db.contentFailure(active, failed, if (reason == ScanInterruption.ProviderTimeout) ScanInterruption.ContentTimeout else reason) } else db.directoryFailed(directoryFailure, reason, reason != ScanInterruption.MissingDirectory && reason != ScanInterruption.ReadFailed); if (reason in setOf(ScanInterruption.ProviderTimeout, ScanInterruption.WorkerDied)) content?.let { val sourceFailures = (failedWorkers[it.source.id] ?: 0) + 1; failedWorkers[it.source.id] = sourceFailures; if (sourceFailures >= 3) db.isolateContentSource(it, if (reason == ScanInterruption.ProviderTimeout) ScanInterruption.ContentTimeout else reason) }; stop("NEXT"); publish(true) }
    /**
     * Kills the pid only if it still belongs to one of this app's scanworker processes.
     */
    private fun terminateAcknowledgedWorker() { if (workerPid > 0 && ownedWorkers()?.contains(workerPid) == true) android.os.Process.killProcess(workerPid) }
    /**
     * Sends what 3 once; tick does the killing. A later PAUSE, CANCEL or INTERRUPT overrides a
     * pending mode, but NEXT never replaces one, so a user stop during a job switch wins.
     */
    private fun stop(mode: String) { if (active == null) return else if (stopMode != null) { if (mode != "NEXT") stopMode = mode } else { stopMode = mode; stopAt = SystemClock.elapsedRealtime(); try { messenger?.send(Message.obtain(null, 3)) } catch (_: Exception) { } } }

    private suspend fun tick() {
        val task = active ?: return; val now = SystemClock.elapsedRealtime()
        if (now - wakeAt > 60_000) try { wake?.acquire(120_000); wakeAt = now } catch (_: Exception) { }
        // The content item being read, the last one started, times out 20 s after it started. The
        // worker as a whole times out after 20 s without a message.
        val expiredContent = contentInFlight.entries.lastOrNull()?.takeIf { stopMode == null && now - it.value > 20_000 }
        if (expiredContent != null) { contentActive = expiredContent.key; workerFailed(ScanInterruption.ProviderTimeout); return }
        if (stopMode == null && now - lastProgress > 20_000) { workerFailed(ScanInterruption.ProviderTimeout); return }
        // From 500 ms on, each tick kills the worker and rereads the list. An empty list reclaims
        // the run; otherwise survivors are killed again. Past 3000 ms the engine is quarantined
        // and the task set to Interrupted with WorkerTerminationUnconfirmed. An unreadable list
        // kills nothing and waits for that deadline.
        if (stopMode != null && now - stopAt >= 500) { if (workerPid > 0) android.os.Process.killProcess(workerPid); val remaining = ownedWorkers(); if (remaining != null && remaining.isEmpty()) { connection?.unbind(); reclaimed() } else { remaining?.forEach(android.os.Process::killProcess); if (now - stopAt > 3000) { quarantined = true; interruption = ScanInterruption.WorkerTerminationUnconfirmed; connection?.unbind(); db.releaseRunning(task); db.setState(task, ScanTaskState.Interrupted, interruption); publish(true); finishOwner() } } }
    }

    /**
     * NEXT moves on to the next job; any other mode releases the task and writes its final state.
     */
    private suspend fun reclaimed() {
        val task = active ?: return; val stop = stopMode ?: return; connection?.unbind(); connection = null; messenger = null; workerPid = 0; stopMode = null
        if (stop == "NEXT") { job = null; nextDirectory(); return }
        db.releaseRunning(task)
        // CANCEL gives Cancelled with UserCancel, PAUSE gives Paused with UserPause, and INTERRUPT
        // gives Interrupted with the reason saved by interruptIfActive.
        db.setState(task, if (stop == "CANCEL") ScanTaskState.Cancelled else if (stop == "PAUSE") ScanTaskState.Paused else ScanTaskState.Interrupted, if (stop == "CANCEL") ScanInterruption.UserCancel else if (stop == "PAUSE") ScanInterruption.UserPause else interruption); publish(true); finishOwner()
    }

    /**
     * Non-forced calls publish only 250 ms after the previous one; each publish refreshes the
     * summary, bumps revision and requests an index sync.
     */
    private fun publish(force: Boolean) { val now = SystemClock.elapsedRealtime(); if (force || now - lastPublish >= 250) { lastPublish = now; current.value = active?.let(db::summary); changed(); active?.let(::index) } }
    /**
     * token is left as is; with active null, late worker replies are ignored anyway.
     */
    private fun finishOwner() { active = null; job = null; content = null; contentActive = null; contentInFlight.clear(); stopMode = null; connection = null; messenger = null; try { wake?.takeIf { it.isHeld }?.release() } catch (_: Exception) { }; wake = null; stopForegroundOwner() }
    /**
     * Start id and instance are read before posting, so a later command cannot change which owner
     * is stopped.
     */
    private fun stopForegroundOwner() { val startId = ownerStartId; val instance = ownerInstance; main.post { ScanTaskService.stopOwner(startId, instance) } }
    /**
     * Builds a Failed summary from the database, or from the last published summary of the same
     * task if that read fails. It then quarantines the engine, kills and unbinds the worker and
     * tries to persist Failed, marking the summary durable only if that succeeds.
     */
    private fun emergencyStorageFailure() { val task = active ?: reserved; val base = runCatching { task?.let(db::summary) }.getOrNull() ?: current.value?.takeIf { it.id.value == task }; runtimeFailure = base?.copy(state = ScanTaskState.Failed, interruption = ScanInterruption.StorageFailure, durableState = false); quarantined = true; try { if (workerPid > 0) android.os.Process.killProcess(workerPid); connection?.unbind() } catch (_: Exception) { }; runCatching { if (task != null) { db.releaseRunning(task); db.setState(task, ScanTaskState.Failed, ScanInterruption.StorageFailure) } }.onSuccess { runtimeFailure = runtimeFailure?.copy(durableState = true) }; current.value = runtimeFailure; reserved = null; changed(); finishOwner() }
    /**
     * A stale or inactive binding is unbound; otherwise the worker receives its start message,
     * what 1, with response as replyTo.
     */
    private suspend fun attachWorker(
        connection: WorkerConnection,
        binder: IBinder,
    ) {
        if (connection.run != token || active == null) {
            connection.unbind()
            return
        }
        messenger = Messenger(binder)
        val directory = job
        // Content jobs are only sent once the database has marked them as started.
        if (directory != null || (content != null && db.contentStarted(content!!))) {
            // inlineImages is set for both Images and Videos modes.
            val start = directory?.let {
                Bundle().apply {
                    val scanMode = db.mode(it.task)
                    putLong("token", connection.run)
                    putString("tree", it.source.tree)
                    putString("root", it.source.root)
                    putString("document", it.document)
                    putBoolean("synthetic", it.source.synthetic)
                    putInt("flags", it.source.flags)
                    putBoolean("takeRead", it.source.takeRead)
                    putBoolean("videoMode", scanMode == ScanMode.Videos)
                    putBoolean(
                        "inlineImages",
                        scanMode in listOf(ScanMode.Images, ScanMode.Videos),
                    )
                    putString("task", it.task)
                    putString("source", it.source.id)
                }
            } ?: run {
                // Without a content job nothing is sent.
                val content = content ?: return
                Bundle().apply {
                    putLong("token", connection.run)
                    putString("operation", "images")
                    putBoolean("videoMode", db.mode(content.task) == ScanMode.Videos)
                    putString("tree", content.source.tree)
                    putString("root", content.source.root)
                    putBoolean("synthetic", content.source.synthetic)
                    putParcelableArrayList(
                        "items",
                        ArrayList(
                            content.items.map { image ->
                                Bundle().apply {
                                    putString("id", image.id)
                                    putString("document", image.document)
                                    image.size?.let { putLong("size", it) }
                                    image.modified?.let { putLong("modified", it) }
                                }
                            },
                        ),
                    )
                }
            }
            // Send errors propagate; the enqueue wrapper turns RemoteException into a worker
            // death.
            messenger!!.send(
                Message.obtain(null, 1).apply {
                    data = start
                    replyTo = response
                },
            )
        }
    }

    /**
     * When no stop was requested, a disconnect of the current binding counts as a worker death;
     * otherwise it completes the stop.
     */
    private suspend fun detachWorker(
        connection: WorkerConnection,
    ) {
        if (connection.run == token && active != null) {
            if (stopMode == null) {
                workerFailed(ScanInterruption.WorkerDied)
            } else {
                reclaimed()
            }
        }
    }

    /**
     * Rethrows after failing the reply so the event loop still runs emergencyStorageFailure.
     */
    private suspend fun executeCommand(
        reply: CompletableDeferred<ScanActionReceipt>,
        task: String,
        action: ScanAction,
    ) {
        try {
            reply.complete(handle(task, action))
        } catch (error: Exception) {
            reply.completeExceptionally(error)
            throw error
        }
    }

    private suspend fun interruptIfActive(
        instance: String?,
        reason: ScanInterruption,
    ) {
        // Skipped when another instance owns the run or a user or interrupt stop is pending; a
        // pending NEXT is upgraded to INTERRUPT.
        if ((instance == null || instance == ownerInstance) &&
            active != null &&
            stopMode !in setOf("PAUSE", "CANCEL", "INTERRUPT")
        ) {
            interruption = reason
            // PauseRequested is stored now; reclaimed writes Interrupted with this reason once the
            // worker is gone.
            db.setState(
                active!!,
                ScanTaskState.PauseRequested,
                reason,
            )
            stop("INTERRUPT")
            publish(true)
        }
    }

    private suspend fun paceAck(
        pacing: Long,
        run: Long,
    ) {
        // Waits off the event loop, then queues the ack so it runs in order with other events.
        delay(pacing)
        events.send { ack(run, true) }
    }

    private suspend fun tickOnce() {
        tick()
    }

    private suspend fun workDied() {
        workerFailed(ScanInterruption.WorkerDied)
    }

    /**
     * Handles a throwing bindService call the same way as a refused bind.
     */
    private suspend fun workDiedRetry() {
        workerFailed(ScanInterruption.WorkerDied)
    }

    /**
     * Tied to the token current when it was made; unbind acts once and ignores
     * IllegalArgumentException from unbindService.
     */
    private inner class WorkerConnection(val run: Long) : ServiceConnection { private val unbound = AtomicBoolean(false); fun unbind() { if (unbound.compareAndSet(false, true)) try { app.unbindService(this) } catch (_: IllegalArgumentException) { } }
        /**
         * Framework callbacks arrive on the main thread and go through enqueue, so they keep their
         * order with service calls.
         */
        override fun onServiceConnected(name: ComponentName, binder: IBinder) { enqueue { try { attachWorker(this, binder) } catch (_: RemoteException) { workDied() } } }
        override fun onServiceDisconnected(name: ComponentName) { unbind(); enqueue { detachWorker(this) } }
        /**
         * A dead binding is handled exactly like a disconnect.
         */
        override fun onBindingDied(name: ComponentName) { onServiceDisconnected(name) }
        /**
         * A null binding is handled exactly like a disconnect.
         */
        override fun onNullBinding(name: ComponentName) { onServiceDisconnected(name) }
    }
}
