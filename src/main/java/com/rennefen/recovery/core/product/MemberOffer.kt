/*
 * Pairs a plan with its store product ID, price and terms text; only the four required text fields
 * decide readiness.
 */
package com.rennefen.recovery.core.product

/** Store-neutral representation of a commercial offer. */
data class MemberOffer(
    val plan: MemberPlan,
    val productId: String,
    val price: String,
    val billingExplanation: String,
    val agreementRevision: String,
    val name: String = "",
    val originalPrice: String? = null,
) {
    /**
     * Whitespace-only values count as blank, so a price of "  " makes the offer not ready; name
     * and originalPrice are never checked.
     */
    val ready: Boolean
        get() = listOf(
            productId, price, billingExplanation, agreementRevision,
        ).all { it.isNotBlank() }
}
