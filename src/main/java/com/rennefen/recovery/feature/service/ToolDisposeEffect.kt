/*
 * Acts as the dispose step of an effect, cancelling the service's work when the effect ends.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.runtime.DisposableEffectResult

import com.rennefen.recovery.core.platform.LocalMediaTool
import com.rennefen.recovery.core.platform.LocalMediaToolState
import com.rennefen.recovery.core.platform.LocalMediaTools

/** [LocalMediaToolScreen] 的 DisposableEffect 释放器：页面退出时若本工具仍在运行则取消。 */
class ToolDisposeEffect(
    private val service: LocalMediaTools,
    private val tool: LocalMediaTool,
) : DisposableEffectResult {

    override fun dispose() {
        // The identity check (===) limits cancellation to the case where this exact tool instance
        // is current and busy; a job for another tool keeps running.
        if (service.state.value.tool === tool && service.state.value.busy) service.cancel()
    }
}
