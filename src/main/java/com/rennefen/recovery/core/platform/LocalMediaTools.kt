package com.rennefen.recovery.core.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * A local media processing platform capability.
 */
interface LocalMediaTools {
    val state: StateFlow<LocalMediaToolState>

    /** Non-mutating lookup: the live state if [tool] is active, otherwise a fresh state for it. */
    fun stateFor(tool: LocalMediaTool): LocalMediaToolState =
        if (state.value.tool == tool) state.value else LocalMediaToolState(tool = tool)

    /**
     * No-op by default, so implementations can ignore tool switching.
     */
    fun activate(tool: LocalMediaTool) = Unit

    fun cancel() = Unit

    fun select(tool: LocalMediaTool, fromFiles: Boolean = false)
    fun convert(format: String)
    fun compress(quality: Double, maxPixelSize: Int)
    fun extractFrame(seconds: Double)
    fun renderPreview(format: String, quality: Double, maxPixelSize: Int, seconds: Double) = Unit
    fun preview(result: Boolean = false)
    /**
     * Defaults to previewing the source (result = false), not the result.
     */
    fun previewAdjustment() = preview(false)
    fun export(result: Boolean = false)
    /**
     * By default, sharing is just an export of the same file.
     */
    fun share(result: Boolean = false) = export(result)
    fun clear()
    fun reset() = clear()
}
