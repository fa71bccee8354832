package com.rennefen.recovery.feature.history

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.app.AppContainer
import kotlin.coroutines.cancellation.CancellationException

/**
 * Failures other than cancellation are shown through actionError and never rethrown; a fixed
 * message stands in when none exists.
 */
internal suspend fun openDetailExport(container: AppContainer, id: String, actionError: MutableState<String?>) {
    try {
        // Strips a leading "export:" when present; ids without it pass through unchanged.
        container.mediaLibrary?.openExport(id.removePrefix("export:"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        actionError.value = e.message ?: "无法打开目标副本"
    }
}
