/*
 * On disposal, ends pending permission requests, recording, playback and any stored voice result,
 * then stops the view model.
 */
package com.dranotia.compose

import androidx.compose.runtime.DisposableEffectResult

internal data class VoiceDisposeResult(
    private val voiceController: SupportVoiceController?,
    private val viewModel: CustomerSupportViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // With a null controller the voice steps are skipped and only the view model is stopped.
        voiceController?.cancelPendingPermission()
        voiceController?.finish(cancel = false)
        voiceController?.stopPlayback()
        voiceController?.clearResult()
        viewModel.stop()
    }
}
