/*
 * Resumes a saved scan task through the scan session, when one exists, and then opens that task's
 * scan screen.
 */
package com.rennefen.recovery.app

import java.util.concurrent.CancellationException

internal suspend fun AppContainer.resumeScan(
    current: com.rennefen.recovery.core.recovery.ScanTaskSummary,
    controller: AppController,
) {
    try {
        scanSession?.resume(current.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed resume still opens the scan screen
    }
    // Videos mode maps to the video media type; every other mode opens as photos.
    controller.openScan(
        current.id.value,
        if (current.mode == com.rennefen.recovery.core.recovery.ScanMode.Videos)
            com.rennefen.recovery.core.recovery.MediaType.Video
        else com.rennefen.recovery.core.recovery.MediaType.Photo,
    )
}
