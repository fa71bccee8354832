/*
 * Repository that holds no records: every list is empty and every find returns null.
 */
package com.rennefen.recovery.core.history

object EmptyHistoryRepository : HistoryRepository {
    override suspend fun list(kind: HistoryKind): List<HistoryRecord> = emptyList()

    override suspend fun find(id: String): HistoryRecord? = null

    override suspend fun upsert(record: HistoryRecord) {
        // Throws IllegalStateException, so every upsert fails.
        error("记录存储尚未接入")
    }
}
