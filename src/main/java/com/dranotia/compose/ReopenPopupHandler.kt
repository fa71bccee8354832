package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

private data class ReopenPopupHandler(
    private val active: Boolean,
    private val viewModel: CustomerSupportViewModel,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val emojiPanel: MutableState<Boolean>,
    private val morePanel: MutableState<Boolean>,
    private val actionNotice: MutableState<String>
) : (SupportMessage) -> Unit {
    override fun invoke(item: SupportMessage) {
        if (!active) return
        // Panels, focus and keyboard are reset before reopenChat, whatever happens afterwards.
        emojiPanel.value = false
        morePanel.value = false
        focus.clearFocus(force = true)
        keyboard?.hide()
        viewModel.reopenChat()
        // Any failure while selecting the ticket is swallowed, so the notice below is still set.
        // Ids of zero or less are skipped.
        runCatching {
            viewModel.attachedTicketId()?.takeIf { it > 0 }?.let { ticketId ->
                viewModel.selectTicket(ticketId)
            }
        }
        // The first source with a closed-ticket label wins, checked as message, then payload
        // message, then kind.
        actionNotice.value = listOf(
            item.message,
            item.supportPayload?.message.orEmpty(),
            item.kind
        ).firstNotNullOfOrNull { source ->
            extractClosedTicketLabel(source).takeIf(String::isNotBlank)?.let { label ->
                "$label is reopened. You can continue."
            }
        } ?: "Selected ticket is reopened. You can continue."
    }
}
