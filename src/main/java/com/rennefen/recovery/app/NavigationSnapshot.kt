/*
 * Captures navigation state as a serializable record: the route back stack, starting at Home, plus
 * the chosen media type and recovery scene.
 */
package com.rennefen.recovery.app

import com.rennefen.recovery.core.product.RecoveryScene
import com.rennefen.recovery.core.recovery.MediaType
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any key missing from decoded input
 * with that default.
 */
@Serializable
data class NavigationSnapshot(
    val version: Int = 1,
    val backStack: List<AppRoute> = listOf(AppRoute.Home),
    val mediaType: MediaType = MediaType.Photo,
    val recoveryScene: RecoveryScene = RecoveryScene.Album,
)
