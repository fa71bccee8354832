/*
 * Serializable account profile; the avatar and device binding are optional with defaults.
 */
package com.rennefen.recovery.core.product

import kotlinx.serialization.Serializable

@Serializable
data class AccountProfile(
    val userNo: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val deviceBound: Boolean = false,
)
