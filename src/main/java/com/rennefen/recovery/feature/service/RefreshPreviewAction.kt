/*
 * Captures the service, preview format, tool, optional time and two mutable settings at
 * construction, so each invocation repeats the same localMediaToolScreenRefreshPreview call.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.runtime.MutableState

import com.rennefen.recovery.core.platform.LocalMediaTool
import com.rennefen.recovery.core.platform.LocalMediaTools

/** 以当前预览格式、时间点、质量和长边设置调用 [localMediaToolScreenRefreshPreview]。 */
internal class RefreshPreviewAction(
    private val service: LocalMediaTools,
    private val previewFormat: String,
    private val tool: LocalMediaTool,
    private val time: Double?,
    private val quality: MutableState<Int>,
    private val longEdge: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        // Quality and longEdge go in as MutableState holders rather than plain values, so the
        // callee works with their state at invocation time.
        localMediaToolScreenRefreshPreview(service, previewFormat, tool, time, quality, longEdge)
    }
}
