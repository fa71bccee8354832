/*
 * Serializable result states recorded with each history entry, from discovery through export or
 * failure.
 */
package com.rennefen.recovery.core.history

import kotlinx.serialization.Serializable

@Serializable
enum class HistoryOutcome {
    Discovered,
    Previewed,
    Exported,
    PartialFailure,
    Failed,
}
