/*
 * Keeps history records as one JSON document under a single key in a private text store, reading
 * and validating the whole document on every call and rewriting it on each upsert. One mutex
 * guards every public method, so an upsert's read and write cannot interleave with other calls on
 * this instance.
 */
package com.rennefen.recovery.core.history.impl

import com.rennefen.recovery.core.history.HistoryKind
import com.rennefen.recovery.core.history.HistoryRecord
import com.rennefen.recovery.core.history.HistoryRepository
import com.rennefen.recovery.core.platform.PrivateTextStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class StoredHistoryRepository(private val store: PrivateTextStore) : HistoryRepository {
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    private suspend fun read(): List<HistoryRecord> {
        val encoded = store.read(KEY) ?: return emptyList()
        val parsed = json.decodeFromString<Document>(encoded)
        // Rejects stored data whose version is not 1; a document without the field still decodes
        // as version 1 through its default.
        check(parsed.version == 1) { "Unsupported history storage version" }
        parsed.records.forEach { record ->
            check(record.id.isNotBlank() && record.timestampEpochMillis >= 0) { "Invalid history metadata" }
        }
        // Fails when two records share an id, because find and upsert rely on ids being unique.
        check(parsed.records.map { it.id }.distinct().size == parsed.records.size) { "Duplicate history identifiers" }
        return parsed.records
    }

    override suspend fun list(kind: HistoryKind): List<HistoryRecord> = mutex.withLock {
        read().filter { it.kind == kind }.sortedByDescending { it.timestampEpochMillis }
    }

    override suspend fun find(id: String): HistoryRecord? = mutex.withLock { read().firstOrNull { it.id == id } }

    override suspend fun upsert(record: HistoryRecord) = mutex.withLock {
        require(record.id.isNotBlank() && record.timestampEpochMillis >= 0)
        // Dropping any record with the same id before appending keeps ids unique: upserting a over
        // stored [a, b] yields [b, new a].
        val next = read().filterNot { it.id == record.id } + record
        store.write(KEY, json.encodeToString(Document(records = next)))
    }

    @Serializable private data class Document(val version: Int = 1, val records: List<HistoryRecord> = emptyList())
    companion object { const val KEY = "history.production.v1" }
}
