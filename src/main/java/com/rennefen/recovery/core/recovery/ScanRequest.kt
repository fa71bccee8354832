/*
 * Describes a scan to start: a client request id, its sources and a mode.
 */
package com.rennefen.recovery.core.recovery

data class ScanRequest(
    val clientRequestId: String,
    val sources: List<ScanSourceId>,
    val mode: ScanMode = ScanMode.Metadata,
) {
    init {
        require(clientRequestId.isNotBlank() && clientRequestId.length <= 200)
        // Needs 1 to 256 sources with no repeats, so listing one source twice throws
        // IllegalArgumentException.
        require(sources.isNotEmpty() && sources.size <= 256 && sources.distinct().size == sources.size)
    }
}
