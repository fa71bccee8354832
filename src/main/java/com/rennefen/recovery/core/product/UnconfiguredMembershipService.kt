package com.rennefen.recovery.core.product

import com.rennefen.recovery.core.platform.PlatformResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Membership service without a payment backend.  Purchases and restores
 * therefore return Unavailable.
 */
object UnconfiguredMembershipService : MembershipService {
    /**
     * Nothing here updates this default state, because purchase and restore never succeed.
     */
    override val state: StateFlow<MembershipState> = MutableStateFlow(MembershipState())

    override suspend fun purchase(plan: MemberPlan): PlatformResult<Unit> =
        PlatformResult.Unavailable
    override suspend fun restore(): PlatformResult<Unit> =
        PlatformResult.Unavailable
}
