/*
 * Has the same constructor and forwarding as SelectToggleFirst: each Boolean it receives is
 * passed, with the captured focus manager, nullable result, saved flag, service, tool and two
 * MutableState flags, to localMediaToolScreenSelect.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import com.rennefen.recovery.core.platform.LocalMediaFile
import com.rennefen.recovery.core.platform.LocalMediaTool
import com.rennefen.recovery.core.platform.LocalMediaTools

/** 把选择开关的结果连同界面状态转交给 [localMediaToolScreenSelect]。 */
internal class SelectToggleSecond(
    private val focus: FocusManager,
    private val result: LocalMediaFile?,
    private val saved: Boolean,
    private val service: LocalMediaTools,
    private val tool: LocalMediaTool,
    private val showSources: MutableState<Boolean>,
    private val replaceFromFiles: MutableState<Boolean>,
) : (Boolean) -> Unit {

    override fun invoke(id: Boolean) {
        // The incoming Boolean goes in as the last argument; the other seven arguments are the
        // values fixed when this object was built.
        localMediaToolScreenSelect(focus, result, saved, service, tool, showSources, replaceFromFiles, id)
    }
}
