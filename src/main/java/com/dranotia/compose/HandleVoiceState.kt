/*
 * Consumes a finished voice recording by clearing it from the controller, then sending it only
 * while the chat is active, resumed and not cancelled.
 */
package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun handleVoiceState(
    state: SupportVoiceState,
    voiceController: SupportVoiceController,
    viewModel: CustomerSupportViewModel,
    isChatActive: State<Boolean>,
    resumed: MutableState<Boolean>,
    cancelVoice: MutableState<Boolean>
) {
    state.recorded?.let { audio ->
        voiceController.clearResult()
        // A recording that fails these checks is dropped, since its result was already cleared.
        if (isChatActive.value && resumed.value && cancelVoice.value.not()) {
            viewModel.sendVoice(audio)
        }
    }
}
