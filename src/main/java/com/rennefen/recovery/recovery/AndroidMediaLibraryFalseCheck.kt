package com.rennefen.recovery.recovery

/**
 * This always returns false, so callers never take the true branch.
 */
internal suspend fun androidMediaLibraryFalseCheck(): Boolean = false
