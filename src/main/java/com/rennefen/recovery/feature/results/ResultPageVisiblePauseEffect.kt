/*
 * Marks the result page hidden when the lifecycle pauses or the effect is disposed, so the shared
 * visibility flag returns to false.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class ResultPageVisiblePauseEffect(
    scope: LifecycleResumePauseEffectScope,
    private val resultPageVisible: MutableState<Boolean>,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        resultPageVisible.value = false
    }
}
