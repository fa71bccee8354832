/*
 * Turns previewImage into a callback that takes one SupportPreviewImage. It holds the activity
 * flag, focus and keyboard handles, both panel states, UI state, server, appearance, view model
 * and preview state from construction.
 */
package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class PreviewImageAction(
    private val active: Boolean,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val emojiPanel: MutableState<Boolean>,
    private val morePanel: MutableState<Boolean>,
    private val uiState: State<CustomerSupportUiState>,
    private val server: String?,
    private val appearance: PwChatAppearance,
    private val viewModel: CustomerSupportViewModel,
    private val imagePreview: MutableState<SupportImagePreview?>,
) : (SupportPreviewImage) -> Unit {
    /**
     * uiState is passed as a State holder rather than as a read value, while active and server
     * stay as they were captured.
     */
    override fun invoke(image: SupportPreviewImage) {
        previewImage(active, focus, keyboard, emojiPanel, morePanel, uiState, server, appearance, viewModel, imagePreview, image)
    }
}
