package com.dranotia.compose

import androidx.compose.runtime.DisposableEffectResult

private data class VoiceDisposeResult(
    private val voiceController: SupportVoiceController?,
    private val viewModel: CustomerSupportViewModel
) : DisposableEffectResult {
    /**
     * Each controller step is skipped when it is null, but viewModel.stop always runs.
     */
    override fun dispose() {
        voiceController?.cancelPendingPermission()
        voiceController?.finish(keepResult = true)
        voiceController?.stopPlayback()
        voiceController?.clearResult()
        viewModel.stop()
    }
}
