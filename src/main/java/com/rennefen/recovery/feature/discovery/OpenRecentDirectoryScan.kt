/*
 * Finds the library's recent scan task for a media type, then navigates to its discovery entry or
 * posts a notice when there is none.
 */
package com.rennefen.recovery.feature.discovery

import androidx.compose.runtime.MutableState

import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.core.product.QuotaMediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.ScanMode

internal suspend fun openRecentDirectoryScan(
    library: QuotaMediaLibrary,
    type: MediaType,
    onNavigate: (AppRoute) -> Unit,
    message: MutableState<String?>,
) {
    // Photo maps to Images, and every other media type falls back to Videos.
    val scanMode = if (type == MediaType.Photo) ScanMode.Images else ScanMode.Videos
    val recent = library.recentTask(scanMode)
    if (recent != null) {
        onNavigate(AppRoute.DiscoveryEntry(type, recent.id.value))
    } else {
        message.value = "还没有这类内容的扫描结果。"
    }
}
