/*
 * Holds the whole UI state as one immutable value. By default the back stack holds only Home and
 * the preferences are not yet loaded.
 */
package com.rennefen.recovery.app

import com.rennefen.recovery.core.product.RecoveryScene
import com.rennefen.recovery.core.recovery.MediaType

data class AppState(
    val backStack: List<AppRoute> = listOf(AppRoute.Home),
    val navigationMotion: NavigationMotion = NavigationMotion.None,
    val mediaType: MediaType = MediaType.Photo,
    val appearance: Appearance = Appearance.Dark,
    val recoveryScene: RecoveryScene = RecoveryScene.Album,
    val preferencesReady: Boolean = false,
    val appearanceSaving: Boolean = false,
    val preferencesError: String? = null,
    val environment: EnvironmentState = EnvironmentState.Idle
) {
    /**
     * last() throws on an empty list, so backStack must never be empty.
     */
    val route: AppRoute get() = backStack.last()
    /**
     * Back is handled while there is history to pop, or when a lone route is not Home; for
     * example, a stack of [Services] gives true.
     */
    val canHandleBack: Boolean get() = backStack.size > 1 || route != AppRoute.Home
}
