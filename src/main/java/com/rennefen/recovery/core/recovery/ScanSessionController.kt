/*
 * Keeps a StateFlow snapshot of one scan task and sends start, resume and pause commands to the
 * ScanTasks repository, reading the task back from it after each command. Every command, show,
 * resultsDisplayed and refresh share one mutex: commands wait for it, while refresh uses tryLock
 * and skips a round if the mutex is held. If monitor is set, init starts a loop that calls refresh
 * every 1.5 seconds. The focused task id and the list of viewed result receipts are saved to a
 * PrivateTextStore and loaded on first need. Store failures are swallowed, so they only lose saved
 * data and never stop a command.
 */
package com.rennefen.recovery.core.recovery

import com.rennefen.recovery.core.platform.PrivateTextStore
import com.rennefen.recovery.core.platform.UnavailablePrivateTextStore
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * True while a scan runs or a pause or cancel request is still pending; Paused and Interrupted
 * count as canContinue instead.
 */
fun ScanTaskState.isScanning(): Boolean =
    this in listOf(
        ScanTaskState.Running,
        ScanTaskState.CheckingAccess,
        ScanTaskState.PauseRequested,
        ScanTaskState.CancelRequested
    )

/** Property form of [isScanning], read by the session controller and the access screens. */
val ScanTaskState.isScanning: Boolean
    /**
     * Without this JvmName, the getter of a Kotlin property called isScanning would get the same
     * JVM signature as the isScanning() function on the same receiver.
     */
    @JvmName("isScanningState") get() = isScanning()

val ScanTaskState.canContinue: Boolean
    get() = this in listOf(ScanTaskState.Paused, ScanTaskState.Interrupted)

/**
 * These are the end states that have results to show; resultsDisplayed and homeScan rely on this
 * set.
 */
internal val ScanTaskState.hasFinishedResults: Boolean
    get() = this in listOf(
        ScanTaskState.Completed,
        ScanTaskState.Cancelled,
        ScanTaskState.Partial,
        ScanTaskState.Failed
    )

/**
 * Only Videos maps to Video; every other mode, Metadata included, maps to Photo.
 */
val ScanTaskSummary.mediaType: MediaType
    get() = if (mode == ScanMode.Videos) MediaType.Video else MediaType.Photo

/**
 * The receipt ties a result to its task, checkpoint generation and state, so a newer generation or
 * a different end state of the same task no longer matches an old receipt.
 */
private fun ScanTaskSummary.resultReceipt(): ViewedScanResult =
    ViewedScanResult(
        taskId = id.value,
        generation = checkpoint.generation,
        state = state
    )

/**
 * 扫描页的扫描入口。每个动作都先提交到任务仓库；UI 只展示仓库中的任务状态。
 */
class ScanSessionController(
    private val scans: ScanTasks,
    private val activeTask: suspend () -> ScanTaskSummary?,
    private val scope: CoroutineScope,
    private val store: PrivateTextStore = UnavailablePrivateTextStore,
    monitor: Boolean = true,
    private val stopTimeoutMillis: Long = 15_000,
) {
    private val mutable = MutableStateFlow(ScanSessionState())
    val state: StateFlow<ScanSessionState> = mutable.asStateFlow()
    private val operations = Mutex()
    /** 当前关注的任务，写入私有存储以便重启后恢复。 */
    private var focused: ScanTaskId? = null
    // This is set before the store read, so a failed read is not retried and focused stays null.
    private var restored = false
    // Holds the receipts of results already shown, oldest first, at most 80; it is valid only
    // after restoreViewedResults has set viewedRestored.
    private var viewedResults: List<ViewedScanResult> = emptyList()
    private var viewedRestored = false

    init {
        if (monitor) {
            // The loop runs until scope is cancelled; it rethrows cancellation and skips other
            // refresh failures so polling goes on.
            scope.launch {
                while (isActive) {
                    try {
                        refresh()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                    delay(1_500)
                }
            }
        }
    }

    suspend fun refresh() {
        // 有命令正在执行时跳过本次刷新，等下一轮轮询即可。
        if (!operations.tryLock()) return
        try {
        if (!restored) {
            restored = true
            try {
                // Blank ids, or ids longer than 200 characters, are ignored and leave focused
                // null.
                focused = store.read("scan.current.v1")
                    ?.takeIf { it.isNotBlank() && it.length <= 200 }
                    ?.let(::ScanTaskId)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
        // 优先使用活动任务，其次是记住的焦点任务。
        val current = activeTask()
            ?: focused?.let { scans.observeTask(it).first() }
            // 最后回退到最近一个非元数据且已开始的任务。
            ?: scans.recentTasks(40)
                .firstOrNull { it.mode != ScanMode.Metadata && it.state != ScanTaskState.Queued }
        // When no task is found, the earlier current value stays in the state.
        if (current != null) remember(current)
        } finally {
            operations.unlock()
        }
    }

    // Publishes summary together with whether its receipt was already viewed. The id is written to
    // the store only when focus moves to another task, so repeated polls of the same task do not
    // rewrite it.
    private suspend fun remember(summary: ScanTaskSummary) {
        restoreViewedResults()
        mutable.value = mutable.value.copy(
            current = summary,
            resultsViewed = viewedResults.contains(summary.resultReceipt()),
        )
        if (focused != summary.id) {
            focused = summary.id
            try {
                store.write("scan.current.v1", summary.id.value)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    /** 重新显示指定任务时从仓库拉取一次状态；有命令执行中时跳过。 */
    suspend fun show(task: ScanTaskId) {
        // This check reads busy without the lock, so a command that starts just after it still
        // makes show wait on the mutex.
        if (mutable.value.busy) return
        operations.withLock {
            val active = activeTask()
            // A task is shown only when nothing is active or it is the active task itself, so show
            // cannot pull focus away from a running scan.
            if (active == null || active.id == task) {
                scans.observeTask(task).first()?.let { remember(it) }
            }
        }
    }

    /** 已查看结果只从存储读取一次，最多保留 80 条；读取失败时视为空。 */
    private suspend fun restoreViewedResults() {
        if (viewedRestored) return
        // A missing key, bad JSON or a store error all give an empty list, and the flag is still
        // set, so the store is read only once.
        viewedResults = try {
            store.read("scan.viewed-results.v1")
                ?.let { Json.decodeFromString(ListSerializer(ViewedScanResult.serializer()), it) }
                ?.takeLast(80)
                ?: emptyList()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            emptyList()
        }
        viewedRestored = true
    }

    /** 在后台协程中记录已展示过的完成结果，并写入私有存储。 */
    fun resultsDisplayed(summary: ScanTaskSummary) {
        if (!summary.state.hasFinishedResults) return
        // The work runs in scope, so the caller never suspends; it waits behind any command that
        // holds the mutex.
        scope.launch {
            try {
                operations.withLock {
                    // 先确认仓库中的任务仍是同一完成态，再记录结果回执。
                    val latest = scans.observeTask(summary.id).first() ?: return@withLock
                    val receipt = summary.resultReceipt()
                    // If the task was resumed or changed state after summary was taken, the two
                    // receipts differ and nothing is recorded.
                    if (latest.resultReceipt() != receipt) return@withLock
                    restoreViewedResults()
                    if (viewedResults.contains(receipt)) return@withLock
                    // Each task keeps one receipt: an older receipt for the same task is replaced.
                    // With 80 entries from other tasks, adding one more drops the oldest.
                    viewedResults = (viewedResults.filterNot { it.taskId == receipt.taskId } + receipt).takeLast(80)
                    val active = mutable.value.current
                    // The live flag changes only when the shown task is the same result.
                    if (active?.resultReceipt() == receipt) {
                        mutable.value = mutable.value.copy(resultsViewed = true)
                    }
                    try {
                        store.write(
                            "scan.viewed-results.v1",
                            Json.encodeToString(ListSerializer(ViewedScanResult.serializer()), viewedResults),
                        )
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    // Uses the repository's active task unless it is except; otherwise it falls back to the
    // snapshot task if that task is scanning, can continue or waits for permission. It returns
    // when neither exists and throws when the cancel is refused or the task does not stop within
    // stopTimeoutMillis.
    private suspend fun stopPrevious(except: ScanTaskId? = null) {
        // 优先以仓库的活动任务为准，界面快照只作回退；创建下一任务前需确认旧任务已停止。
        val previous = activeTask()?.takeIf { it.id != except }
            ?: mutable.value.current
                ?.takeIf { it.id != except && (it.state.isScanning || it.state.canContinue || it.state == ScanTaskState.WaitingPermission) }
            ?: return
        val receipt = scans.command(previous.id, ScanAction.Cancel)
        if (!receipt.accepted) error("暂时无法结束上次扫描，请稍后重试。")
        try {
            withTimeout(stopTimeoutMillis) {
                // Cancelled and Completed (the Cancel's own end, or a task that finished first),
                // Failed and WaitingPermission count as stopped. Paused counts only once no
                // workers or enumerators run, no exclusive content is held and no results are
                // being written.
                scans.observeTask(previous.id).first {
                    it?.state == ScanTaskState.Cancelled || it?.state == ScanTaskState.Completed ||
                        it?.state == ScanTaskState.WaitingPermission ||
                        it?.state == ScanTaskState.Failed ||
                        (it?.state == ScanTaskState.Paused &&
                            it.activeWorkers == 0 &&
                            it.activeEnumerators == 0 &&
                            !it.hasExclusiveContent &&
                            !it.progress.writingResults)
                }
                // 再确认活动任务已不在扫描。
                while (true) {
                    val active = activeTask()
                    // The loop ends once the active task is gone, is another task, or is the same
                    // task no longer scanning.
                    if (active?.id != previous.id || !active.state.isScanning) break
                    delay(100)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // The timeout becomes an error with a Chinese message, which operation then shows as
            // is.
            error("上次扫描仍在停止中，已保留结果，请稍后再试。")
        }
    }

    /** 单个来源的便捷入口。 */
    suspend fun startNew(source: ScanSourceId, mode: ScanMode): ScanTaskId =
        startNew(listOf(source), mode)

    suspend fun startNew(sources: List<ScanSourceId>, mode: ScanMode): ScanTaskId = operation {
        stopPrevious()
        // The request id is built from a random long, and nothing here checks it for uniqueness.
        val id = scans.create(ScanRequest("scan-${Random.nextLong()}", sources, mode))
        val receipt = scans.command(id, ScanAction.Start)
        if (!receipt.accepted) {
            // 启动失败时取消刚创建的任务。
            scans.command(id, ScanAction.Cancel)
            error("新扫描暂时未能开始，之前的结果仍保留。")
        }
        // Focus moves to the new task only after its start was accepted.
        scans.observeTask(id).first()?.let { remember(it) }
        id
    }

    suspend fun resume(task: ScanTaskId) = operation {
        // 继续前先停止其他仍在进行的任务。
        stopPrevious(except = task)
        val receipt = scans.command(task, ScanAction.Resume)
        if (!receipt.accepted) error("暂时无法继续扫描，请进入结果页查看或重新授权。")
        scans.observeTask(task).first()?.let { remember(it) }
    }

    /** 打开系统目录选择前暂停正在进行的扫描。 */
    suspend fun pauseForSourceAccess(): Unit = operation {
        // With no active task, or one that is not scanning, this returns without a command or an
        // error.
        val active = activeTask()?.takeIf { it.state.isScanning } ?: return@operation
        val receipt = scans.command(active.id, ScanAction.Pause)
        if (!receipt.accepted) error("请先暂停当前扫描，再检查应用目录。")
        // 暂停只是请求；需等待任务确认已停止读取，再打开系统目录选择。
        try {
            withTimeout(stopTimeoutMillis) {
                // Unlike stopPrevious, this wait does not need writingResults to be false, and
                // Interrupted or any finished state also ends it.
                scans.observeTask(active.id).first {
                    it?.state?.hasFinishedResults == true ||
                        it?.state == ScanTaskState.WaitingPermission || it?.state == ScanTaskState.Interrupted ||
                        (it?.state == ScanTaskState.Paused &&
                            it.activeWorkers == 0 &&
                            it.activeEnumerators == 0 &&
                            !it.hasExclusiveContent)
                }
            }
        } catch (_: TimeoutCancellationException) {
            error("当前扫描仍在停止读取，请稍后重试。")
        }
        scans.observeTask(active.id).first()?.let { remember(it) }
    }

    // Sets busy and clears the error before block runs; on failure it stores a message and
    // rethrows, and busy is cleared on every path.
    private suspend fun <T> operation(block: suspend () -> T): T {
        // 所有命令共用同一把锁；并发点击不能创建第二个活动扫描。
        return operations.withLock {
            mutable.value = mutable.value.copy(busy = true, error = null)
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // 只展示包含中文的错误信息，否则使用通用提示。
                mutable.value = mutable.value.copy(
                    error = error.message?.takeIf { message -> message.any { it >= '\u4e00' && it < '\ua000' } }
                        ?: "操作暂时未完成，请重试。",
                )
                throw error
            } finally {
                mutable.value = mutable.value.copy(busy = false)
            }
        }
    }
}
