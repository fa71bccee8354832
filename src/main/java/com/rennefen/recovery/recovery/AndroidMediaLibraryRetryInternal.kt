package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.product.ExportPermit

private suspend fun retryInternalUpdate(permit: ExportPermit?, library: AndroidMediaLibrary, id: String): Int {
    // The permit is checked only when one is given, and it is checked before the row changes.
    permit?.let { library.db.writableDatabase.validateExportPermit(id, it) }
    // Completed exports are never requeued. This returns 0 for an unknown or completed id.
    return library.db.writableDatabase.update("exports", values("state" to "Queued"), "id=? AND state!='Completed'", arrayOf(id))
}
