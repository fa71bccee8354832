/*
 * Only an Active entitlement permits export and gets unwatermarked, uncapped previews; every other
 * entitlement gets watermarked previews capped at 5000 milliseconds.
 */
package com.rennefen.recovery.core.product

import kotlin.math.min

val DirectoryAccessState.allowsMemberAssistance: Boolean
    get() = this == DirectoryAccessState.Unsupported || this == DirectoryAccessState.PermissionRestricted

fun MemberEntitlement.allowsExport(): Boolean = this is MemberEntitlement.Active

fun previewAccess(entitlement: MemberEntitlement): PreviewAccess =
    if (entitlement.allowsExport()) PreviewAccess(false, null) else PreviewAccess(true, 5_000)

suspend inline fun <T> withMemberExport(membership: MembershipService, export: suspend () -> T): T {
    check(membership.state.value.entitlement.allowsExport()) { "开通会员后即可导出" }
    return export()
}

/**
 * With limit 5000, duration 3000 gives 3000, while a null, zero or negative duration gives 5000; a
 * null limit gives null.
 */
fun PreviewAccess.effectiveVideoEndMillis(durationMillis: Long?): Long? =
    maximumVideoMillis?.let { limit -> durationMillis?.takeIf { it > 0 }?.let { min(it, limit) } ?: limit }
