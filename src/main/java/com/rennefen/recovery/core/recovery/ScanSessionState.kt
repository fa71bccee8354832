/*
 * Holds the UI snapshot of a scan session; homeScan hides the current task once its finished
 * results have been viewed.
 */
package com.rennefen.recovery.core.recovery

data class ScanSessionState(
    val current: ScanTaskSummary? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val resultsViewed: Boolean = false
) {
    val homeScan: ScanTaskSummary?
        get() = current?.takeUnless { scan ->
            scan.state.hasFinishedResults && resultsViewed
        }
}
