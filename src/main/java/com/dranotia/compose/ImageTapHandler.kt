/*
 * Reacts to taps on one pager page's image: a double tap flips the caller-owned scale between 1
 * and 3 and rewrites the caller-owned offset, and a single tap calls onClose.
 */
package com.dranotia.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class ImageTapHandler(
    private val imageSize: IntSize,
    private val page: Int,
    private val pager: PagerState,
    private val scale: MutableFloatState,
    private val viewport: MutableState<IntSize>,
    private val offset: MutableState<Offset>,
    private val zoomed: MutableState<Boolean>,
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Scale is set first so the offset uses the new value. For example, with a viewport of
        // 1000x800 (center 500,400) and a tap at 300,200, zooming to 3 gives (200,200)*2 =
        // (400,400) before boundedImageOffset, and zooming back to 1 multiplies by 0. zoomed
        // changes only on the current page.
        detectTapGestures(
            // Double tap toggles between 1x and 3x, zooming towards the tapped point
            onDoubleTap = { tap ->
                scale.floatValue = if (scale.floatValue > 1f) 1f else 3f
                val center = Offset(viewport.value.width / 2f, viewport.value.height / 2f)
                offset.value =
                    boundedImageOffset(
                        (center - tap) * (scale.floatValue - 1f),
                        scale.floatValue,
                        viewport.value,
                        imageSize,
                    )
                if (page == pager.currentPage) zoomed.value = scale.floatValue > 1f
            },
            onTap = { onClose() },
        )
    }
}
