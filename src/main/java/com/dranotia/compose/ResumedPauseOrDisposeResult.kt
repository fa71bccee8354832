/*
 * Pause-or-dispose half of a resume/pause lifecycle effect, which marks the screen as not resumed
 * and stops the view model.
 */
package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal data class ResumedPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
    private val viewModel: CustomerSupportViewModel,
    private val resumed: MutableState<Boolean>
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Cleared first, so checks on resumed, such as sending a recording, fail from this point
        // on.
        resumed.value = false
        viewModel.stop()
    }
}
