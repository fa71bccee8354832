/*
 * Copies each summary a flow emits into a Compose state holder, replacing the previous value.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.runtime.MutableState

import com.rennefen.recovery.core.recovery.ScanTaskSummary

import kotlinx.coroutines.flow.FlowCollector

private class SummaryCollector(
    private val summary: MutableState<ScanTaskSummary?>,
) : FlowCollector<ScanTaskSummary?> {
    override suspend fun emit(value: ScanTaskSummary?) {
        // A null emission is stored as null rather than skipped, so it clears any earlier summary.
        summary.value = value
    }
}
