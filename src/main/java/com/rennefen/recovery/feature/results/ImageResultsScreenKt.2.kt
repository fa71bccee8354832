package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.PreviewDisplaySize
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.retainedDisplaySize
import kotlin.comparisons.minOf
import kotlinx.coroutines.CoroutineScope

@Composable
private fun BoxWithConstraintsScope.PreviewBox(
    item: LibraryItem,
    displaySize: MutableState<PreviewDisplaySize?>,
    scale: MutableState<Float>,
    translationX: MutableState<Float>,
    translationY: MutableState<Float>,
    library: MediaLibrary,
    previewFrame: MutableState<PreviewFrame?>,
    access: PreviewAccess,
) {
    val size = readSize(displaySize)
    // Width and height come from the retained display size first, then the item's own metadata.
    // Aspect stays null if either is missing or not positive, so the box fills the space instead
    // of dividing by zero. Example: 1920×1080 gives 1.78.
    val aspect = (size?.width ?: item.width?.toInt())?.let { width -> (size?.height ?: item.height?.toInt())?.takeIf { it > 0 && width > 0 }?.let { width.toFloat() / it } }
    // Fit the preview into the available space while keeping its aspect ratio.
    Box(
        Modifier
            .then(if (aspect == null) Modifier.fillMaxSize() else Modifier.size(minOf(maxWidth, maxHeight * aspect), minOf(maxWidth, maxHeight * aspect) / aspect))
            .graphicsLayer(
                scaleX = readScale(scale),
                scaleY = readScale(scale),
                translationX = readTranslationX(translationX),
                translationY = readTranslationY(translationY),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        library.Preview(item, Modifier.fillMaxSize(), 1536, false) { frame ->
            writeFrame(previewFrame, frame)
            // Each new frame updates the retained size from the previous value, which changes the
            // aspect on the next composition.
            writeSize(displaySize, retainedDisplaySize(frame, readSize(displaySize)))
        }
        // The watermark sits in the same layered box, above the preview, so it zooms and pans with
        // the image.
        if (access.watermarked) {
            PreviewWatermark(Modifier.fillMaxSize())
        }
    }
    val currentFrame = readFrame(previewFrame)
    // The message shows until a frame reports exactly "Ready". With no frame yet, the default
    // loading text appears.
    if (currentFrame?.status != "Ready") {
        Text(
            text = currentFrame?.message ?: "正在读取预览",
            modifier = Modifier.padding(20.dp),
            color = Color.White,
        )
    }
}

private fun onSelectionChanged(
    item: LibraryItem,
    selectedState: MutableState<Boolean>,
    feed: ResultFeed,
    library: MediaLibrary,
    itemsState: MutableState<List<LibraryItem>>,
    scope: CoroutineScope,
    messageState: MutableState<String>,
    selected: Boolean,
) {
    // The checkbox state changes only inside the callback given to selectItem.
    selectItem(feed, library, itemsState, scope, messageState, item, selected) {
        setSelected(selectedState, selected)
    }
}

private fun requestExport(
    gate: ExportGate,
    library: MediaLibrary,
    item: LibraryItem,
) {
    // Export starts only from the gate's callback.
    gate.request(1L) {
        exportItem(library, item)
    }
}
