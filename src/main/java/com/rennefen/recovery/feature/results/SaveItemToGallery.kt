package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaLibrary

private class SaveItemToGallery(
    private val library: MediaLibrary,
    private val item: LibraryItem,
) : suspend () -> String {
    /**
     * Only the item's id is passed; the string comes from the library.
     */
    override suspend fun invoke(): String = library.saveItemToGallery(item.id)
}
