/*
 * Suspending wrapper that runs cancelExport on Dispatchers.IO and returns its result.
 */
package com.rennefen.recovery.recovery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VideoPlayerActivity.cancelExportOnIo(batch: String) = withContext(Dispatchers.IO) { cancelExport(batch) }
