package com.rennefen.recovery.core.product

/** Whether the help-desk service can be used. */
sealed interface HelpDeskAvailability {
    /** Service is ready. */
    data object Ready : HelpDeskAvailability

    /** Service is not configured; [reason] says why. */
    data class Unconfigured(val reason: String) : HelpDeskAvailability
}
