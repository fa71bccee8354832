/*
 * Outcome of picking a scan source; source and strategyId default to null.
 */
package com.rennefen.recovery.core.recovery

data class SourceChoice(
    val state: SourceChoiceState,
    val source: ScanSourceId? = null,
    val message: String,
    val strategyId: String? = null,
)
