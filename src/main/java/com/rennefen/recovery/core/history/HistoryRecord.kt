/*
 * Serializable history entry for one recovery or operation event, looked up by id. When
 * resourceAvailable is missing from decoded input, it falls back to false.
 */
package com.rennefen.recovery.core.history

import com.rennefen.recovery.core.recovery.MediaType
import kotlinx.serialization.Serializable

@Serializable
data class HistoryRecord(
    val id: String,
    val kind: HistoryKind,
    val mediaType: MediaType,
    val title: String,
    val timestampEpochMillis: Long,
    val outcome: HistoryOutcome,
    val summary: String,
    val resourceAvailable: Boolean = false,
)
