package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal data class ReopenPopupHandler(
    private val active: Boolean,
    private val viewModel: CustomerSupportViewModel,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val emojiPanel: MutableState<Boolean>,
    private val morePanel: MutableState<Boolean>,
    private val actionNotice: MutableState<String?>
) : (SupportMessage) -> Unit {
    override fun invoke(item: SupportMessage) {
        if (!active) return
        // Panels, focus and keyboard are reset before the popup reopens, whatever happens
        // afterwards.
        emojiPanel.value = false
        morePanel.value = false
        focus.clearFocus(force = true)
        keyboard?.hide()
        // The view model refuses a popup without a payload or one that has expired.
        if (!viewModel.openPopupFromHistory(item.id)) {
            actionNotice.value = "活动已结束"
        }
    }
}
