/*
 * Holds one immutable snapshot of membership entitlement, offers, orders, purchase activity and
 * payment progress; changes are made by copying it.
 */
package com.rennefen.recovery.core.product

/**
 * A default instance has Unknown entitlement, empty lists, false flags, Idle payment status and a
 * non-null unavailableReason.
 */
data class MembershipState(
    val entitlement: MemberEntitlement = MemberEntitlement.Unknown,
    val offers: List<MemberOffer> = emptyList(),
    val orders: List<MemberOrder> = emptyList(),
    val purchaseActivity: List<PurchaseActivity> = emptyList(),
    val unavailableReason: String? = "会员商品与权益服务尚未配置",
    val processing: Boolean = false,
    val pendingPayment: Boolean = false,
    val canResumePayment: Boolean = false,
    val message: String? = null,
    val paymentStatus: MembershipPaymentStatus = MembershipPaymentStatus.Idle,
)
