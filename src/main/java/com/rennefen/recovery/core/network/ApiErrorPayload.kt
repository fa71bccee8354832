/*
 * kotlinx-serializable error body; both fields default to null when absent.
 */
package com.rennefen.recovery.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorPayload(
    val code: String? = null,
    val message: String? = null,
)
