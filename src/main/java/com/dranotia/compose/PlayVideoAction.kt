/*
 * Packages playVideo as a callback that takes one message. It binds the activity flag, voice
 * controller, view model, resume flag, focus, keyboard, both panel states and notice state at
 * construction.
 */
package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class PlayVideoAction(
    private val active: Boolean,
    private val voiceController: SupportVoiceController?,
    private val viewModel: CustomerSupportViewModel,
    private val resumed: MutableState<Boolean>,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val emojiPanel: MutableState<Boolean>,
    private val morePanel: MutableState<Boolean>,
    private val actionNotice: MutableState<String?>,
) : (SupportMessage) -> Unit {
    /**
     * Each call forwards the tapped message along with the values captured when this instance was
     * built.
     */
    override fun invoke(message: SupportMessage) {
        playVideo(active, voiceController, viewModel, resumed, focus, keyboard, emojiPanel, morePanel, actionNotice, message)
    }
}
