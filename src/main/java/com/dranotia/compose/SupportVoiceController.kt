/*
 * Declares voice recording and playback controls whose progress is published as a
 * SupportVoiceState flow.
 */
package com.dranotia.compose

import kotlinx.coroutines.flow.StateFlow

interface SupportVoiceController {
    val state: StateFlow<SupportVoiceState>
    fun start()
    fun confirmPermission() {}
    fun dismissPermissionExplanation() {}
    /**
     * By default, cancelling a pending request just dismisses the explanation.
     */
    fun cancelPendingPermission() = dismissPermissionExplanation()
    fun setCancelArmed(cancel: Boolean) {}
    fun finish(cancel: Boolean)
    fun clearResult()
    fun play(url: String)
    fun playRecording(voice: CustomerSupportVoice) {}
    fun stopPlayback()
    fun dispose()
}
