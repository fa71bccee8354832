/*
 * Describes the home screen, with defaults for a first launch: photos, an unavailable capability
 * and no scan.
 */
package com.rennefen.recovery.app

import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.RecoveryCapability
import com.rennefen.recovery.core.recovery.ScanTaskSummary

/**
 * hasRecentScans is worked out from scan only when the object is constructed; copy() keeps the old
 * value unless it is passed in.
 */
internal data class HomeUiState(
    val mediaType: MediaType = MediaType.Photo,
    val capability: RecoveryCapability = RecoveryCapability.Unavailable(reason = "功能准备中"),
    val historySummary: String = "还没有恢复记录",
    val recentSummary: String = "还没有操作记录",
    val scan: ScanTaskSummary? = null,
    val scanBusy: Boolean = false,
    val scanError: String? = null,
    val hasRecentScans: Boolean = scan != null,
)
