/*
 * Keeps, per recovery scene, the set of checklist ids a user has ticked, as one JSON ledger string
 * under a fixed key in a private text store. Both public calls hold one mutex across the whole
 * read, change and write, so two concurrent toggles cannot overwrite each other's result. read
 * throws if a stored ledger's version is not 1, or if it holds an id that is absent from its
 * scene's catalog.
 */
package com.rennefen.recovery.core.support

import com.rennefen.recovery.core.platform.PrivateTextStore
import com.rennefen.recovery.core.product.RecoveryScene
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists checklist progress in a versioned private JSON ledger. The schema
 * rejects an unknown version instead of guessing or overwriting it.
 */
class RecoveryGuidanceStore(private val store: PrivateTextStore) {
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun progress(): Map<RecoveryScene, Set<String>> = mutex.withLock { read().checked }

    suspend fun setChecked(scene: RecoveryScene, checkId: String, checked: Boolean): Set<String> =
        mutex.withLock {
            // An id that is not in this scene's catalog throws IllegalArgumentException before
            // anything is read or written.
            require(RecoveryGuidanceCatalog.forScene(scene).checks.any { it.id == checkId })
            val ledger = read()
            val current = ledger.checked[scene].orEmpty()
            val next = if (checked) current + checkId else current - checkId
            // A scene left with no ids is removed from the map rather than stored as an empty set.
            val updated = if (next.isEmpty()) {
                ledger.checked - scene
            } else {
                ledger.checked + (scene to next)
            }
            store.write(KEY, json.encodeToString(GuidanceLedger(checked = updated)))
            next
        }

    private suspend fun read(): GuidanceLedger {
        // When nothing has been stored yet, this returns an empty ledger.
        val value = store.read(KEY) ?: return GuidanceLedger()
        val parsed = json.decodeFromString<GuidanceLedger>(value)
        check(parsed.version == 1) { "排查记录版本暂不支持" }
        parsed.checked.forEach { (scene, ids) ->
            ids.forEach { id ->
                check(RecoveryGuidanceCatalog.forScene(scene).checks.any { it.id == id }) {
                    "排查记录无法读取"
                }
            }
        }
        return parsed
    }

    companion object { const val KEY = "ios-recovery-guidance.v1" }
}
