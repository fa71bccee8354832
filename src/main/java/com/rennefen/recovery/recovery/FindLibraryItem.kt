package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.LibraryItem

// Loads the single library item for the id and stores its task on the activity.
internal fun VideoPlayerActivity.findLibraryItem(id: String): LibraryItem {
    val db = LibraryDatabase(this)
    try {
        // single() throws unless exactly one item matches the id.
        val item = db.items(listOf(id)).single()
        // task is assigned only after that lookup succeeds.
        task = db.readableDatabase.rawQuery("SELECT task FROM media WHERE id=?", arrayOf(id)).use { it.moveToFirst(); it.getString(0) }
        // The finally block closes the database on return or on any throw.
        return item
    } finally { db.close() }
}
