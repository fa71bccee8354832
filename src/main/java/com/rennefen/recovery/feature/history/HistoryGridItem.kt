/*
 * Draws one square tile of the history grid for a recovered media item. The tile hosts the
 * library's preview when a library is given, and overlays a fallback label, a play badge for
 * videos and a selection marker. The preview reports frames through onState into remembered state,
 * and a frame with status "Failed" makes the fallback label appear.
 */
package com.rennefen.recovery.feature.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rennefen.recovery.core.product.QuotaMediaLibrary
import com.rennefen.recovery.core.recovery.MediaType
import com.rennefen.recovery.core.recovery.PreviewFrame
import com.rennefen.recovery.core.recovery.RecoveredMedia
import com.rennefen.recovery.design.components.RecoveryIcon
import com.rennefen.recovery.design.components.RecoveryIconView

/**
 * An extension on LazyGridItemScope, so it can only be called inside a lazy grid item; selected
 * only has an effect while selecting is true.
 */
@Composable
internal fun LazyGridItemScope.HistoryGridItem(
    item: RecoveredMedia,
    selecting: Boolean,
    selected: Boolean,
    library: QuotaMediaLibrary?,
    onClick: () -> Unit
) {
    // Last frame reported by the preview; reset whenever the item or its export time changes.
    val previewFrame = remember(item.id, item.exportedAt) { mutableStateOf<PreviewFrame?>(null) }
    // aspectRatio(1f) keeps the tile square at whatever width the grid cell gives. Clip comes
    // before background and clickable so that both follow the rounded corners.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(3.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .semantics { testTag = item.id },
        contentAlignment = Alignment.TopStart
    ) {
        // With a null library no preview is drawn and the frame stays null, so the tile shows only
        // the surface colour and the overlays.
        if (library != null) {
            library.RecoveredPreview(
                item = item,
                modifier = Modifier.fillMaxSize(),
                onState = { frame -> previewFrame.value = frame }
            )
        }
        // The status text must match exactly; a null frame or any other status hides the
        // placeholder label.
        if (previewFrame.value?.status == "Failed") {
            Text(
                "\u6682\u65E0\u9884\u89C8",
                modifier = Modifier.align(Alignment.Center).padding(6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        if (item.media.kind == MediaType.Video) { Box(modifier = Modifier.align(Alignment.Center).size(34.dp).background(Color(0x99202020), CircleShape), contentAlignment = Alignment.Center) { RecoveryIconView(RecoveryIcon.Play, modifier = Modifier.size(20.dp), tint = Color.White) } }
        // The marker sits at TopEnd over the preview: when selected it is primary-filled with a
        // check, otherwise it is a translucent dark circle.
        if (selecting) { Box(modifier = Modifier.align(Alignment.TopEnd).padding(7.dp).size(26.dp).background(if (selected) MaterialTheme.colorScheme.primary else Color(0x55202020), CircleShape).border(1.5.dp, Color.White, CircleShape), contentAlignment = Alignment.Center) { if (selected) RecoveryIconView(RecoveryIcon.Check, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onPrimary) } }
    }
}
