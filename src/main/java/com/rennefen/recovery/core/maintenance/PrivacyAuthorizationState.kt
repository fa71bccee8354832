/*
 * Immutable authorization flags and metadata; defaults are not ready, not accepted, not withdrawn,
 * not busy, and nullable fields null.
 */
package com.rennefen.recovery.core.maintenance

data class PrivacyAuthorizationState(
    val ready: Boolean = false,
    val accepted: Boolean = false,
    val withdrawn: Boolean = false,
    val busy: Boolean = false,
    val withdrawalRevision: Int = 0,
    val error: String? = null,
    val acceptedRevision: String? = null,
    val acceptedEpochMillis: Long? = null,
    val noticeRequired: Boolean = false,
)
