/*
 * Refreshes membership, then clears the continuing flag even if the refresh throws or is
 * cancelled.
 */
package com.rennefen.recovery.feature.membership

import androidx.compose.runtime.MutableState

import com.rennefen.recovery.app.AppContainer

private suspend fun refreshWhileContinuing(
    container: AppContainer,
    continuing: MutableState<Boolean>
) {
    try {
        container.membership.refresh()
    } finally {
        continuing.value = false
    }
}
