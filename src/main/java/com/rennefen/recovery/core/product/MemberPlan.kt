/*
 * Serializable choice between Annual and Lifetime plans, encoded by constant name.
 */
package com.rennefen.recovery.core.product

import kotlinx.serialization.Serializable

@Serializable
enum class MemberPlan {
    Annual,
    Lifetime,
}
