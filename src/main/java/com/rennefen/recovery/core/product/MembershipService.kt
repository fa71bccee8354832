/*
 * Membership contract where callers observe a state flow and act through suspend calls; only
 * state, purchase(plan) and restore have no default.
 */
package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.platform.PlatformResult
import kotlinx.coroutines.flow.StateFlow

interface MembershipService {
    val state: StateFlow<MembershipState>

    suspend fun purchase(plan: MemberPlan): PlatformResult<Unit>

    /**
     * The default returns Unavailable rather than falling back to purchase(plan).
     */
    suspend fun purchase(plan: MemberPlan, method: PaymentMethod): PlatformResult<Unit> = PlatformResult.Unavailable

    suspend fun restore(): PlatformResult<Unit>

    suspend fun resumePayment(): PlatformResult<Unit> = PlatformResult.Unavailable

    suspend fun refresh() = Unit
}
