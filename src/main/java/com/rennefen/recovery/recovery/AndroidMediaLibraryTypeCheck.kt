package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.MediaType

/**
 * The result is false for every MediaType passed in.
 */
internal suspend fun androidMediaLibraryTypeCheck(type: MediaType): Boolean = false
