/*
 * Keeps one manual recovery draft as JSON text under a fixed key in a PrivateTextStore. load, save
 * and clear all hold one mutex, so within an instance their reads and writes never overlap. load
 * returns a default draft when nothing is stored.
 */
package com.rennefen.recovery.core.support

import com.rennefen.recovery.core.platform.PrivateTextStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class ManualRecoveryRequestStore(private val store: PrivateTextStore) {
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun load(): ManualRecoveryDraft =
        mutex.withLock { read() }

    private suspend fun read(): ManualRecoveryDraft {
        val text = store.read(KEY) ?: return ManualRecoveryDraft()
        val decoded = json.decodeFromString(ManualRecoveryDraft.serializer(), text)
        require(decoded.version == 1) { "需求草稿无法读取" }
        // Any item name not among RecoveryItem entries throws, as does a version other than 1,
        // instead of falling back to the default draft.
        require(decoded.items.all { item -> RecoveryItem.entries.any { it.name == item } }) { "需求草稿无法读取" }
        return decoded
    }

    suspend fun save(draft: ManualRecoveryDraft): Unit = mutex.withLock {
        // Rejects mismatched selected and items sizes or descriptions over 600 characters; a
        // 601-character description throws IllegalArgumentException.
        require(draft.version == 1 && draft.selected.size == draft.items.size && draft.description.length <= 600)
        store.write(KEY, json.encodeToString(ManualRecoveryDraft.serializer(), draft))
    }

    /**
     * PrivateTextStore has no remove, so the key is overwritten with an empty draft: a tombstone
     * that load() reads back as the default draft.
     */
    suspend fun clear(): Unit = mutex.withLock {
        store.write(KEY, json.encodeToString(ManualRecoveryDraft.serializer(), ManualRecoveryDraft()))
    }

    companion object {
        const val KEY = "ios-manual-recovery-request.v1"
    }
}
