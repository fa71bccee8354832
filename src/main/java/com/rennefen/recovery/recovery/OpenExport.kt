/*
 * Delegates to ExportStatusReader.open, passing this activity and the batch.
 */
package com.rennefen.recovery.recovery

internal fun VideoPlayerActivity.openExport(batch: String) = ExportStatusReader.open(this, batch)
