/*
 * Suspending storage contract for history records: list selects by kind, find looks up by id and
 * may return null.
 */
package com.rennefen.recovery.core.history

interface HistoryRepository {
    suspend fun list(kind: HistoryKind): List<HistoryRecord>

    suspend fun find(id: String): HistoryRecord?

    suspend fun upsert(record: HistoryRecord)
}
