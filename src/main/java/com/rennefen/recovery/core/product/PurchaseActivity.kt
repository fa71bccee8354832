package com.rennefen.recovery.core.product

/** One purchase attempt made on this device, newest first in [MembershipState.purchaseActivity]. */
data class PurchaseActivity(
    val orderNo: String,
    val plan: MemberPlan,
    val method: PaymentMethod,
    val status: MembershipPaymentStatus,
    val atEpochMillis: Long,
)
