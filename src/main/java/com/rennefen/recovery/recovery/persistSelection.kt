/*
 * Saves the opposite of the activity's current selection for id, closing the database even on
 * failure.
 */
package com.rennefen.recovery.recovery

internal suspend fun persistSelection(
    activity: VideoPlayerActivity,
    id: String,
) {
    val db = LibraryDatabase(activity)
    try {
        db.select(id, !activity.selected)
    } finally {
        db.close()
    }
}
