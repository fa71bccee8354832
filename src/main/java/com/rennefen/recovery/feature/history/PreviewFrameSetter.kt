/*
 * Callback that stores each delivered PreviewFrame in frameState, replacing the previous frame for
 * any state readers.
 */
package com.rennefen.recovery.feature.history

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.recovery.PreviewFrame

internal class PreviewFrameSetter(
    val frameState: MutableState<PreviewFrame?>,
) : (PreviewFrame) -> Unit {
    override fun invoke(it: PreviewFrame) {
        frameState.value = it
    }
}
