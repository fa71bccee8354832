package com.rennefen.recovery.core.maintenance

import com.rennefen.recovery.core.platform.PrivateTextStore
import com.rennefen.recovery.core.support.LEGAL_REVISION
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The user's privacy consent, kept in the private text store under [KEY]. An acceptance counts
 * only for the legal revision it was given for: once LEGAL_REVISION changes, the notice is asked
 * again. Network use is permitted only while the current revision is accepted and not withdrawn.
 */
class PrivacyAuthorization(
    private val store: PrivateTextStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** One lock covers each whole read-modify-write of the record. */
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }
    private val current = MutableStateFlow(PrivacyAuthorizationState())
    val state: StateFlow<PrivacyAuthorizationState> = current.asStateFlow()

    val permitsNetwork: Boolean
        get() = state.value.let { it.ready && it.accepted && !it.withdrawn }

    /** Reads the stored record; a record that cannot be read leaves consent not given. */
    suspend fun load() {
        mutex.withLock {
            try {
                current.value = stateOf(read(), busy = false, error = null)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                current.value = PrivacyAuthorizationState(
                    ready = true,
                    withdrawalRevision = current.value.withdrawalRevision,
                    error = "隐私授权记录无法读取，请重新确认",
                    noticeRequired = true,
                )
            }
        }
    }

    /**
     * Records acceptance of the current revision. An acceptance already held is kept as it is,
     * unless [renew] asks to record it again with the present time. Throws if it cannot be saved.
     */
    suspend fun accept(renew: Boolean = false) {
        change { record ->
            if (!renew && !record.withdrawn && record.acceptedRevision == LEGAL_REVISION) record
            else record.copy(acceptedRevision = LEGAL_REVISION, acceptedEpochMillis = clock(), withdrawn = false)
        }
    }

    /** Records that the notice of the current revision was declined; network use stays off. */
    suspend fun declineNotice() {
        change { record -> record.copy(declinedRevision = LEGAL_REVISION) }
    }

    /**
     * Withdraws consent: the record is saved as withdrawn first, so network use stops at once;
     * then [clearEvidence] and [disconnectAccount] run. Any failure is kept in state.error and
     * thrown; calling again retries the whole withdrawal.
     */
    suspend fun withdraw(clearEvidence: suspend () -> Unit, disconnectAccount: suspend () -> Unit) {
        change(after = {
            clearEvidence()
            disconnectAccount()
        }) { record ->
            record.copy(
                acceptedRevision = null,
                acceptedEpochMillis = null,
                withdrawn = true,
                withdrawalRevision = record.withdrawalRevision + 1,
            )
        }
    }

    /** Withdraws consent alone; the result carries the failure instead of throwing it. */
    suspend fun withdraw(): Result<Unit> =
        try {
            withdraw(clearEvidence = {}, disconnectAccount = {})
            Result.success(Unit)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }

    private suspend fun change(after: suspend () -> Unit = {}, transform: (Record) -> Record) {
        mutex.withLock {
            current.update { it.copy(busy = true, error = null) }
            try {
                val record = try {
                    read()
                } catch (cause: CancellationException) {
                    throw cause
                } catch (_: Exception) {
                    Record(withdrawalRevision = current.value.withdrawalRevision)
                }
                val next = transform(record)
                if (next != record) store.write(KEY, json.encodeToString(Record.serializer(), next))
                current.value = stateOf(next, busy = true, error = null)
                after()
                current.update { it.copy(busy = false) }
            } catch (cause: CancellationException) {
                current.update { it.copy(busy = false) }
                throw cause
            } catch (cause: Exception) {
                current.update { it.copy(busy = false, error = cause.message ?: "隐私授权记录保存失败，请重试") }
                throw cause
            }
        }
    }

    private suspend fun read(): Record {
        val text = store.read(KEY) ?: return Record()
        val record = json.decodeFromString(Record.serializer(), text)
        check(record.version == 1) { "隐私授权记录版本暂不支持" }
        return record
    }

    private fun stateOf(record: Record, busy: Boolean, error: String?): PrivacyAuthorizationState {
        val accepted = !record.withdrawn && record.acceptedRevision == LEGAL_REVISION
        return PrivacyAuthorizationState(
            ready = true,
            accepted = accepted,
            withdrawn = record.withdrawn,
            busy = busy,
            withdrawalRevision = record.withdrawalRevision,
            error = error,
            acceptedRevision = record.acceptedRevision,
            acceptedEpochMillis = record.acceptedEpochMillis,
            // A withdrawal or a declined notice of this revision is not asked again unprompted;
            // network pages still ask before they connect.
            noticeRequired = !accepted && !record.withdrawn && record.declinedRevision != LEGAL_REVISION,
        )
    }

    @Serializable
    private data class Record(
        val version: Int = 1,
        val acceptedRevision: String? = null,
        val acceptedEpochMillis: Long? = null,
        val declinedRevision: String? = null,
        val withdrawn: Boolean = false,
        val withdrawalRevision: Int = 0,
    )

    companion object { const val KEY = "privacy-authorization.v1" }
}
