/*
 * Immutable snapshot of the feedback screen: the current draft plus separate flags for load, save
 * and validation outcomes, starting in loading.
 */
package com.rennefen.recovery.feature.support

import com.rennefen.recovery.core.support.FeedbackDraft

data class FeedbackState(
    val draft: FeedbackDraft = FeedbackDraft(),
    val loading: Boolean = true,
    val loadFailed: Boolean = false,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val saveFailed: Boolean = false,
    val validationFailed: Boolean = false
)
