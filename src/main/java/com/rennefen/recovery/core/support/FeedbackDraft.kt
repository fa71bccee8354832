/*
 * Serializable draft of a feedback message and the sender's contact text.
 */
package com.rennefen.recovery.core.support

import kotlinx.serialization.Serializable

@Serializable
public data class FeedbackDraft(
    val message: String = "",
    val contact: String = "",
)
