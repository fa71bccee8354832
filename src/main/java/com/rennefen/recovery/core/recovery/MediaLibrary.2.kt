package com.rennefen.recovery.core.recovery

import androidx.compose.foundation.Image
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

@Composable
fun LegacyMediaPreview(
    library: MediaLibrary,
    item: LibraryItem,
    modifier: Modifier,
    pixels: Int,
    crop: Boolean,
    onState: (PreviewFrame) -> Unit
) {
    val id = item.id
    // Keyed on id and pixels, so a new item or size starts blank instead of keeping the old
    // bitmap.
    val frame = remember(id, pixels) { mutableStateOf<PreviewFrame?>(null) }
    // The effect calls the latest callback without restarting the load when the lambda changes.
    val onStateActual = rememberUpdatedState(onState)
    LaunchedEffect(id, pixels) {
        frame.value = library.preview(id, pixels)
        onStateActual.value(frame.value!!)
    }
    // Nothing is drawn until a frame with a bitmap arrives.
    frame.value?.bitmap?.let {
        Image(
            bitmap = it,
            contentDescription = item.name,
            modifier = modifier,
            contentScale = if (crop) ContentScale.Crop else ContentScale.Fit
        )
    }
}
