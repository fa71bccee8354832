/*
 * LocalMediaTools for devices where the tools are not supported. Its state always shows one
 * not-supported message, and every action returns without doing anything.
 */
package com.rennefen.recovery.core.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object UnavailableLocalMediaTools : LocalMediaTools {
    /**
     * Only the read-only StateFlow view is exposed and no mutable reference is kept, so collectors
     * only ever see this initial state.
     */
    override val state: StateFlow<LocalMediaToolState> = MutableStateFlow(
        LocalMediaToolState(message = "当前设备暂不支持此工具")
    )

    override fun select(tool: LocalMediaTool, fromFiles: Boolean) = Unit

    override fun compress(quality: Double, maxPixelSize: Int) = Unit

    override fun convert(format: String) = Unit

    override fun extractFrame(seconds: Double) = Unit

    override fun preview(result: Boolean) = Unit

    override fun export(result: Boolean) = Unit

    override fun clear() = Unit
}
