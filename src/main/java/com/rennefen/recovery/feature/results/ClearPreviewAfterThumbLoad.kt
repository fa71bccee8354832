package com.rennefen.recovery.feature.results

import androidx.compose.runtime.MutableState
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaLibrary

private suspend fun clearPreviewAfterThumbLoad(
    library: MediaLibrary,
    item: LibraryItem,
    previewDetails: MutableState<Boolean>,
    previewIds: MutableState<List<String>?>,
    preview: MutableState<List<LibraryItem>?>,
) {
    library.deep(item.id, "MiniThumbV4")
    // Cleared only after the MiniThumbV4 load returns; a thrown exception leaves all three preview
    // values unchanged.
    previewDetails.value = false
    previewIds.value = null
    preview.value = null
}
