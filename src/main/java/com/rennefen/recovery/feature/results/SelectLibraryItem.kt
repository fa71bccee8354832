/*
 * Selects or deselects one library item by its id, following the yes flag.
 */
package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaLibrary

internal suspend fun selectLibraryItem(library: MediaLibrary, item: LibraryItem, yes: Boolean) {
    library.select(item.id, yes)
}
