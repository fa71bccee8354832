package com.dranotia.compose

internal class RemovePendingVoiceAction(
    private val voiceController: SupportVoiceController?,
    private val playbackKey: String?,
    private val viewModel: CustomerSupportViewModel,
    private val pending: SupportPendingVoice,
) : () -> Unit {
    override fun invoke() {
        // Stop playback first if the removed recording is the one playing.
        if (voiceController?.state?.value?.playingUrl == playbackKey) voiceController?.stopPlayback()
        // Removal always runs, keyed by clientMessageId; a null playbackKey equals a null
        // playingUrl.
        viewModel.removeVoice(pending.clientMessageId)
    }
}
