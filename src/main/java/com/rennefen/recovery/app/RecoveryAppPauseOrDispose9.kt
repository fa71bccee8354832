/*
 * Pause-or-dispose result whose run step only casts the effect scope to LifecycleOwner, throwing
 * ClassCastException when the scope is not one.
 */
package com.rennefen.recovery.app

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class RecoveryAppPauseOrDispose9(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        scope as LifecycleOwner
    }
}
