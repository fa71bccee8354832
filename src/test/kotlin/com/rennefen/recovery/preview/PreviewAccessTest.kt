/*
 * Pins previewAccess as a plain function of the entitlement, run as a plain JUnit test with no
 * Android runtime.
 */
package com.rennefen.recovery.preview

import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.product.previewAccess
import org.junit.Assert.assertEquals
import org.junit.Test

/** The preview rule the results screen and the player follow: only an active membership lifts it. */
class PreviewAccessTest {
    @Test
    fun onlyActiveMembershipRemovesWatermarkAndVideoCap() {
        // Every entitlement that is not active, Unknown included, must get this same access:
        // watermark on and video cut at 5,000 ms. An active lifetime plan gets no watermark and a
        // null cap.
        val limited = PreviewAccess(watermarked = true, maximumVideoMillis = 5_000)
        listOf(MemberEntitlement.Unknown, MemberEntitlement.Inactive, MemberEntitlement.Expired).forEach {
            assertEquals(limited, previewAccess(it))
        }
        assertEquals(PreviewAccess(false, null), previewAccess(MemberEntitlement.Active(MemberPlan.Lifetime, "永久")))
    }
}
