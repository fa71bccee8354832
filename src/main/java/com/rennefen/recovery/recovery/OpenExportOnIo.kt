/*
 * Suspending wrapper that runs openExport on Dispatchers.IO and returns its result.
 */
package com.rennefen.recovery.recovery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VideoPlayerActivity.openExportOnIo(batch: String) = withContext(Dispatchers.IO) { openExport(batch) }
