/*
 * Plain enum of eight payment states, not marked serializable, unlike MemberPlan.
 */
package com.rennefen.recovery.core.product

enum class MembershipPaymentStatus {
    Idle,
    Paying,
    Checking,
    Success,
    Cancelled,
    Unpaid,
    Unconfirmed,
    Failed,
}
