/*
 * Delegates to ExportStatusReader.retry, passing this activity and the batch.
 */
package com.rennefen.recovery.recovery

internal fun VideoPlayerActivity.retryExport(batch: String) = ExportStatusReader.retry(this, batch)
