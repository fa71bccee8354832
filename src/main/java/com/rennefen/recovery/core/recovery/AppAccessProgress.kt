/*
 * Progress snapshot for an access attempt; authorization counters default to zero, interactive to
 * true.
 */
package com.rennefen.recovery.core.recovery

data class AppAccessProgress(
    val index: Int,
    val total: Int,
    val label: String,
    val authorizationIndex: Int = 0,
    val authorizationCount: Int = 0,
    val interactive: Boolean = true,
)
