/*
 * Delegates to ExportStatusReader.cancel, passing this activity and the batch.
 */
package com.rennefen.recovery.recovery

internal fun VideoPlayerActivity.cancelExport(batch: String) = ExportStatusReader.cancel(this, batch)
