/*
 * Drops one scan task's selection by passing its id to the media library.
 */
package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanTaskId

internal suspend fun clearImageResultsSelection(library: MediaLibrary, task: ScanTaskId) {
    library.clearSelection(task)
}
