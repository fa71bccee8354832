/*
 * Forces a cache refresh by calling updateCache with the same state holders and a final argument
 * of true, adding no handling of its own.
 */
package com.rennefen.recovery.feature.about

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.core.maintenance.CacheReport

internal suspend fun refreshCache(
    container: AppContainer,
    cacheBusy: MutableState<Boolean>,
    cache: MutableState<CacheReport?>,
    message: MutableState<String?>,
    error: MutableState<Boolean>,
) {
    updateCache(container, cacheBusy, cache, message, error, true)
}
