package com.rennefen.recovery.feature.history

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.RecoveredMedia
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts playRecoveredPreview to a no-argument callback whose six arguments are fixed when it is
 * built, so every invoke plays the same saved item.
 */
private class PreviewPlayAction(
    private val scope: CoroutineScope,
    private val playing: MutableState<Boolean>,
    private val library: MediaLibrary,
    private val saved: RecoveredMedia,
    private val access: PreviewAccess,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        playRecoveredPreview(scope, playing, library, saved, access, error)
    }
}
