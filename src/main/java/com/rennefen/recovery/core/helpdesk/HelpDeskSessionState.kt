package com.rennefen.recovery.core.helpdesk

import com.dranotia.compose.CustomerSupportViewModel

/** What the support page shows: nothing yet, a failure with its reason, or the chat. */
sealed interface HelpDeskSessionState {
    data object Idle : HelpDeskSessionState
    data class Failed(val reason: String) : HelpDeskSessionState
    data class Chat(val model: CustomerSupportViewModel) : HelpDeskSessionState
}
