/*
 * Works as a no-argument callback that passes its captured screen state to
 * localMediaToolScreenSubmit. The flags, onBack callback, service, tool and optional time are
 * fixed at construction, while quality, long edge and format stay MutableState holders.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import com.rennefen.recovery.core.platform.LocalMediaTool
import com.rennefen.recovery.core.platform.LocalMediaTools

/** 底部确认按钮的回调，把界面状态转交给 [localMediaToolScreenSubmit]。 */
internal class SubmitAction(
    private val focus: FocusManager,
    private val showResult: Boolean,
    private val originalCopy: Boolean,
    private val saved: Boolean,
    private val onBack: () -> Unit,
    private val service: LocalMediaTools,
    private val tool: LocalMediaTool,
    private val frameTool: Boolean,
    private val time: Double?,
    private val quality: MutableState<Int>,
    private val longEdge: MutableState<Int>,
    private val format: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Arguments go in the same order as the constructor parameters. The three MutableState
        // holders are passed instead of their values, so the callee deals with their state when
        // the button fires.
        localMediaToolScreenSubmit(
            focus, showResult, originalCopy, saved, onBack,
            service, tool, frameTool, time, quality, longEdge, format,
        )
    }
}
