/*
 * Models a member's entitlement as unknown, inactive or expired, or active with a plan and a
 * validity label.
 */
package com.rennefen.recovery.core.product

sealed interface MemberEntitlement {
    data object Unknown : MemberEntitlement

    data object Inactive : MemberEntitlement

    data class Active(
        val plan: MemberPlan,
        val validityLabel: String,
    ) : MemberEntitlement

    data object Expired : MemberEntitlement
}
