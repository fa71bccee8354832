/*
 * Lists the user actions the home screen can raise, each a data object or a data class carrying
 * the media type, recovery scene or route it needs.
 */
package com.rennefen.recovery.app

import com.rennefen.recovery.core.product.RecoveryScene
import com.rennefen.recovery.core.recovery.MediaType

internal sealed interface HomeEvent {
    data class SelectMedia(val type: MediaType) : HomeEvent
    data object RecentScans : HomeEvent
    data object StartDiscovery : HomeEvent
    data object ResumeCurrentScan : HomeEvent
    data object OpenCurrentScan : HomeEvent
    data class OpenGuidance(val scene: RecoveryScene) : HomeEvent
    data class Navigate(val route: AppRoute) : HomeEvent
}
