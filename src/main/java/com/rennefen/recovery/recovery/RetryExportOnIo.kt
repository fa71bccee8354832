/*
 * Suspending wrapper that runs retryExport on Dispatchers.IO and returns its result.
 */
package com.rennefen.recovery.recovery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VideoPlayerActivity.retryExportOnIo(batch: String) = withContext(Dispatchers.IO) { retryExport(batch) }
