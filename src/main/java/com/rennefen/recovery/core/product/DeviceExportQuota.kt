/*
 * Keeps a per-device free export quota as a JSON journal in a private text store and publishes it
 * as a `StateFlow`. `parseFreeExportLimit` reads the limit from configuration, and `refresh` loads
 * or creates the journal, then reconciles it. `reconcile` settles pending reservations against
 * export summaries. `execute` reserves items under a mutex shared by all instances, marks the
 * batch in flight and runs the export with a permit. Afterwards it clears the mark and reconciles
 * again. Unlimited mode skips reservation.
 */
package com.rennefen.recovery.core.product

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import com.rennefen.recovery.core.platform.PrivateTextStore
import com.rennefen.recovery.core.recovery.ExportSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.random.Random

/**
 * Reads both keys, and any key that is present must agree with the other.
 * `{"freeCounts":"5","free_count":5}` gives 5, while 5 against 6 fails, as does a config with
 * neither key. A value like `"-1"` fails the regex. A digit string too big for a Long passes the
 * regex but fails `toLongOrNull`.
 */
fun parseFreeExportLimit(config: JsonObject): Long {
    // Keys that are absent are skipped; present ones must hold a plain non-negative integer.
    val values = listOf("freeCounts", "free_count").mapNotNull { key ->
        val element = config[key] ?: return@mapNotNull null
        val raw = (element as? JsonPrimitive)?.contentOrNull?.trim()
            ?: error("免费额度配置异常")
        if (!Regex("[0-9]+").matches(raw)) error("免费额度配置异常")
        raw.toLongOrNull() ?: error("免费额度配置异常")
    }
    if (values.isEmpty() || values.distinct().size != 1) error("免费额度配置缺失或不一致")
    return values.first()
}

class DeviceExportQuota internal constructor(
    private val settings: PrivateTextStore,
    private val freeLimit: suspend () -> Long,
    private val exportStatus: suspend (String) -> ExportSummary?,
    private val unlimited: () -> Boolean
) {
    /**
     * Internal so the execute block can set the error text, while callers only see the read-only
     * `state`.
     */
    internal val current = MutableStateFlow(FreeExportState())
    val state: StateFlow<FreeExportState> = current

    /**
     * Limit, used and reserved are kept; only the error text is replaced.
     */
    fun reportConfigurationError(message: String) {
        val old = current.value
        current.value = old.copy(error = message)
    }

    /**
     * The persisted ledger: `used` counts confirmed successful items, and `pending` maps a batch
     * id to its reservation.
     */
    @Serializable
    internal data class Journal(
        val version: Int = 1,
        val limit: Long,
        val used: Long = 0,
        val pending: Map<String, Pending> = emptyMap()
    )

    /**
     * `reserved` is what the batch still holds, and `baseline` is the succeeded count already
     * charged to `used`.
     */
    @Serializable
    internal data class Pending(
        val reserved: Long,
        val baseline: Long = 0
    )

    /**
     * Returns null when nothing is stored and throws on bad JSON or failed checks. The check walks
     * `pending` subtracting each reservation from `limit - used`. With limit 10 and used 4,
     * reservations of 3 and 3 pass, but 3 and 4 fail.
     */
    internal suspend fun read(): Journal? {
        val text = settings.read(KEY) ?: return null
        return Json.decodeFromString<Journal>(text).takeIf {
            it.version == 1 && it.limit >= 0 && it.used in 0..it.limit &&
                run {
                    var reserved = it.limit - it.used
                    it.pending.all { entry ->
                        val valid = entry.key.isNotBlank() && entry.value.reserved >= 0 && entry.value.baseline >= 0 && entry.value.reserved <= reserved
                        reserved -= entry.value.reserved
                        valid
                    }
                }
        } ?: error("免费导出记录异常，请联系客服")
    }

    private fun publish(value: Journal) {
        current.value = FreeExportState(
            limit = value.limit,
            used = value.used,
            reserved = value.pending.values.sumOf { it.reserved },
            error = null
        )
    }

    /**
     * Persists first, so the published state only shows a saved journal.
     */
    internal suspend fun write(value: Journal) {
        settings.write(KEY, Json.encodeToString(value))
        publish(value)
    }

    /**
     * Does not persist; callers write the result. Take slot (reserved 5, baseline 2) with summary
     * succeeded 5 and uncertain 1. The delta is 3, so used rises by 3. While running, the slot
     * keeps (2, baseline 5). Once terminal it keeps min(2, 1) = 1, and with uncertain 0 it is
     * removed. A batch with no summary is dropped without charge.
     */
    internal suspend fun reconcile(value: Journal): Journal {
        var used = value.used
        val pending = value.pending.toMutableMap()
        for ((batchId, slot) in value.pending) {
            // Batches still being exported are settled once their export finishes.
            if (batchId in inFlight) continue
            val summary = exportStatus(batchId)
            if (summary == null) {
                if (batchId !in inFlight) pending.remove(batchId)
                continue
            }
            val validDelta = summary.total >= 0 && summary.succeeded in slot.baseline..summary.total &&
                summary.failed in 0..(summary.total - summary.succeeded) &&
                summary.uncertain in 0..(summary.total - summary.succeeded)
            if (!validDelta) error("导出记录尚未确认，请稍后重试")
            val delta = summary.succeeded - slot.baseline
            if (delta > slot.reserved) error("导出数量与免费额度记录不一致，请联系客服")
            used += delta
            val kept = if (summary.state in TERMINAL) {
                minOf(slot.reserved - delta, summary.uncertain)
            } else slot.reserved - delta
            if (kept == 0L) pending.remove(batchId) else pending[batchId] = Pending(kept, summary.succeeded)
        }
        return value.copy(used = used, pending = pending)
    }

    /**
     * Without `fetchConfiguration`, a missing journal leaves state untouched. Any failure other
     * than cancellation replaces the whole state with an error-only state.
     */
    suspend fun refresh(fetchConfiguration: Boolean = false) {
        ledgerMutex.withLock {
            try {
                var value = read() ?: run {
                    if (!fetchConfiguration) return
                    val limit = freeLimit()
                    check(limit >= 0) { "免费额度配置异常" }
                    Journal(limit = limit).also { write(it) }
                }
                val reconciled = reconcile(value)
                if (reconciled != value) write(reconciled) else publish(reconciled)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                current.value = FreeExportState(
                    error = error.message?.takeIf { message -> message.any { it.code in 0x4E00..0x9FFF } } ?: "免费额度暂时无法读取，请重试"
                )
            }
        }
    }

    /**
     * A given `saveRequestId` retries that batch; otherwise the id is `export-` plus 32 random hex
     * digits.
     */
    suspend fun execute(
        count: Long,
        saveRequestId: String? = null,
        export: suspend (ExportPermit) -> String?
    ): String? {
        require(count > 0) { "请先选择要导出的内容" }
        val exportId = saveRequestId ?: "export-${Random.nextBytes(16).joinToString("") { it.toUByte().toString(16).padStart(2, '0') }}"
        // No reservation is made; a retry only drops the old reservation for that id.
        if (unlimited()) {
            if (saveRequestId != null) {
                ledgerMutex.withLock {
                    read()?.let {
                        val reconciled = reconcile(it)
                        write(reconciled.copy(pending = reconciled.pending - exportId))
                    }
                }
            }
            return export(ExportPermit(exportId, Long.MAX_VALUE))
        }
        // `unlimited()` is checked again because it can change while waiting for the lock.
        val permit = ledgerMutex.withLock {
            check(exportId !in inFlight) { "导出正在准备，请勿重复点击" }
            if (unlimited()) return@withLock ExportPermit(exportId, Long.MAX_VALUE)
            val reconciled = reconcile(read() ?: error("请先读取免费导出额度"))
            if (unlimited()) {
                write(reconciled.copy(pending = reconciled.pending - exportId))
                return@withLock ExportPermit(exportId, Long.MAX_VALUE)
            }
            val existing = reconciled.pending[exportId]
            // For a retry, earlier successes become the baseline and are not charged again.
            // Baseline 3 with count 4 gives `Pending(4, 3)` and a permit maximum of 7.
            val summary = saveRequestId?.let { exportStatus(exportId) ?: error("导出记录不可用") }
            val baseline = summary?.succeeded ?: 0L
            if (summary != null && summary.uncertain != 0L) error("上次保存仍有状态待确认的文件，请先查看保存结果或联系客服")
            // Keeps `baseline + count` within Long range.
            check(baseline >= 0 && count <= Long.MAX_VALUE - baseline) { "导出数量异常" }
            // This sum includes this id's own earlier reservation, which is added back. Limit 10,
            // used 2 and reservations of 5 (3 of them this id's) leave 3 available, so count may
            // be up to 6.
            val available = reconciled.limit - reconciled.used - reconciled.pending.values.sumOf { it.reserved }
            check(count <= available + (existing?.reserved ?: 0L)) { "免费导出次数不足，请减少选择或开通会员" }
            write(reconciled.copy(pending = reconciled.pending + (exportId to Pending(count, baseline))))
            // The mark makes `reconcile` skip this batch until the finally block clears it.
            inFlight.add(exportId)
            ExportPermit(exportId, baseline + count)
        }
        return try {
            export(permit)
        } finally {
            // Runs even after cancellation so the in-flight mark is always released.
            withContext(NonCancellable) {
                // Clearing the mark first lets this reconcile charge what the export reported.
                ledgerMutex.withLock {
                    inFlight.remove(exportId)
                    read()?.let { journal ->
                        val reconciled = reconcile(journal)
                        if (reconciled != journal) write(reconciled) else publish(reconciled)
                    }
                }
            }
        }
    }

    companion object {
        const val KEY = "device.export-quota.v1"
        /**
         * Lock and in-flight set sit in the companion, so every instance shares them; internal for
         * DeviceExportQuotaExecuteBlock.
         */
        internal val ledgerMutex = Mutex()
        internal val inFlight = mutableSetOf<String>()
        /**
         * After these states a reservation shrinks to at most the uncertain count.
         */
        private val TERMINAL = setOf("Completed", "Partial", "Failed", "Cancelled", "Interrupted")
    }
}
