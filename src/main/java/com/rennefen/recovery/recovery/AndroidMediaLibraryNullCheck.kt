package com.rennefen.recovery.recovery

/**
 * This always returns null, so callers must handle null rather than a boolean.
 */
internal suspend fun androidMediaLibraryNullCheck(): Boolean? = null
