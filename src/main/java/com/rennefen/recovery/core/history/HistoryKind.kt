/*
 * Two serializable categories that records carry and repository listings filter by.
 */
package com.rennefen.recovery.core.history

import kotlinx.serialization.Serializable

@Serializable
enum class HistoryKind {
    Recovery,
    Operation,
}
