/*
 * Draws one result tile in a lazy grid and reports its displayed selection state back to the media
 * library after each composition. Previewable formats get a cropped 512-pixel library preview that
 * writes its frame state into a remembered local value. Until that state reads Ready, a centered
 * placeholder label is drawn in the preview area.
 */
package com.rennefen.recovery.feature.results

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaLibrary
import com.rennefen.recovery.core.recovery.PreviewFrame

@Composable
internal fun LazyGridItemScope.NativeResultsGridItem(
    items: List<Any?>,
    index: Int,
    library: MediaLibrary,
    onPreview: (LibraryItem) -> Unit,
    onSelect: (LibraryItem, Boolean) -> Unit,
) {
    // The cast assumes each entry of items is a LibraryItem; any other value throws here.
    val item = items[index] as LibraryItem

    // Runs after every successful composition, so the library is told this id's current selection
    // each time the tile is drawn.
    SideEffect {
        library.selectionDisplayed(item.id, item.selected)
    }

    // Keyed on item.id, so a slot reused for another item starts over with no frame.
    var frame by remember(item.id) { mutableStateOf<PreviewFrame?>(null) }

    ResultMediaTile(
        item = item,
        onPreview = { onPreview(item) },
        onSelectedChange = { selected -> onSelect(item, selected) },
        preview = { previewModifier ->
            if (item.format != "Unknown" && item.format != "OtherContainer") {
                library.Preview(
                    item = item,
                    modifier = previewModifier,
                    pixels = 512,
                    crop = true,
                    onState = { newFrame -> frame = newFrame },
                )
            }
            // Placeholder text until a preview frame is ready
            if (frame?.status != "Ready") {
                Box(previewModifier, contentAlignment = Alignment.Center) {
                    // A Failed frame wins; Unknown and OtherContainer formats never start a
                    // preview, so their frame stays null and they reach the second case.
                    val text = when {
                        frame?.status == "Failed" -> "预览不可用"
                        item.format == "Unknown" || item.format == "OtherContainer" -> "待验证内容"
                        else -> "正在读取预览"
                    }
                    Text(
                        text,
                        Modifier.padding(6.dp),
                        MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                    )
                }
            }
        },
    )
}
