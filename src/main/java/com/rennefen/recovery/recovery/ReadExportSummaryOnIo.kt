/*
 * Suspending wrapper that runs readExportSummary on Dispatchers.IO and returns its result.
 */
package com.rennefen.recovery.recovery

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VideoPlayerActivity.readExportSummaryOnIo(batch: String) = withContext(Dispatchers.IO) { readExportSummary(batch) }
