/*
 * Suspends while the container's directory access component runs its directory chooser.
 */
package com.rennefen.recovery.feature.discovery

import com.rennefen.recovery.app.AppContainer

suspend fun chooseAccessDirectory(container: AppContainer) {
    container.directoryAccess.chooseDirectory()
}
