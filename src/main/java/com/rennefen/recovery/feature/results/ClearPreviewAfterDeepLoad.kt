package com.rennefen.recovery.feature.results

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaLibrary

private suspend fun clearPreviewAfterDeepLoad(
    library: MediaLibrary,
    item: LibraryItem,
    previewDetails: MutableState<Boolean>,
    previewIds: MutableState<List<String>?>,
    preview: MutableState<List<LibraryItem>?>,
) {
    // Uses the library's default source for the deep load
    library.deep(item.id)
    // Preview state is cleared only after deep returns; if it throws, all three values stay as
    // they were.
    previewDetails.value = false
    previewIds.value = null
    preview.value = null
}
