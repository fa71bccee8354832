package com.rennefen.recovery.feature.results

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds at most one pending export request; new requests are ignored while one is pending. */
class ExportGate {
    /**
     * Compose state, so readers recompose when it is set or dismissed.
     */
    var pending: ExportRequest? by mutableStateOf(null)
        private set

    fun request(
        count: Long,
        outside: Long = 0,
        destination: String = "系统相册",
        export: suspend () -> String,
    ) {
        // Non-positive counts are dropped; a request made while one is pending is discarded, not
        // queued.
        if (count <= 0 || pending != null) return
        pending = ExportRequest(count, outside, destination, export)
    }

    fun dismiss() {
        pending = null
    }
}
