package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.ScanTaskId

private class SaveSelected(
    private val library: MediaLibrary,
    private val task: ScanTaskId,
) : suspend () -> String {
    /**
     * Saves whatever the library holds as selected for this task.
     */
    override suspend fun invoke(): String = library.saveSelected(task)
}
