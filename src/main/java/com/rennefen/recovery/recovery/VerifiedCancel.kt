/*
 * Wraps a service, database and batch id into a no-argument callback that passes them to
 * ImageExportService.cancelled.
 */
package com.rennefen.recovery.recovery

import android.database.sqlite.SQLiteDatabase

internal class VerifiedCancel(private val service: ImageExportService, private val db: SQLiteDatabase, private val batch: String) : () -> Unit {
    override fun invoke() {
        ImageExportService.cancelled(service, db, batch)
    }
}
