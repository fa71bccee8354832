/*
 * File-private suspend helper that delegates to container.membership.refresh().
 */
package com.rennefen.recovery.feature.membership

import com.rennefen.recovery.app.AppContainer

private suspend fun refreshMembership(container: AppContainer) {
    container.membership.refresh()
}
