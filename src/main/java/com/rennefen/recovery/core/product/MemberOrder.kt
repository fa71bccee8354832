/*
 * Serializable order record with amount and status kept as free strings and an optional name that
 * defaults to null.
 */
package com.rennefen.recovery.core.product

import kotlinx.serialization.Serializable

@Serializable
data class MemberOrder(
    val id: String,
    val plan: MemberPlan,
    val amount: String,
    val status: String,
    val name: String? = null,
)
