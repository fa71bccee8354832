package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaLibrary

/**
 * Returns the nullable result of saveOriginal unchanged, so callers handle null.
 */
private suspend fun saveOriginalCopy(library: MediaLibrary, item: LibraryItem): String? {
    return library.saveOriginal(item.id)
}
