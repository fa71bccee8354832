/*
 * Toggles playback of one pending voice recording through the optional voice controller.
 */
package com.dranotia.compose

internal class PlaybackToggleAction(
    private val playing: Boolean,
    private val voiceController: SupportVoiceController?,
    private val pending: SupportPendingVoice,
) : () -> Unit {
    override fun invoke() {
        // playing is fixed at construction, and a null controller makes both branches do nothing.
        if (playing) voiceController?.stopPlayback() else voiceController?.playRecording(pending.recording)
    }
}
