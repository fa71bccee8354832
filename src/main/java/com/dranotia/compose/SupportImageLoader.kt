/*
 * Loads the bitmap for one preview page: any bitmap from repository.peek shows at once, then only
 * the active page with a measured viewport decodes a full bitmap.
 */
package com.dranotia.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPreviewBitmap(
    image: SupportPreviewImage,
    repository: SupportImageRepository,
    activePage: Boolean,
    bitmap: MutableState<ImageBitmap?>,
    finished: MutableState<Boolean>,
    viewport: MutableState<IntSize>,
    decodeWidth: Int,
) {
    bitmap.value = image.url?.let(repository::peek)
    finished.value = false
    // Inactive pages and a zero viewport stop here with finished left false, showing only the
    // peeked bitmap, which may be null.
    if (!activePage || viewport.value == IntSize.Zero) return
    // Prefer the locally attached image, fall back to the original from the repository
    val decoded = image.selected?.let { selected ->
        withContext(Dispatchers.Default) { decodeFullSelectedImage(selected) }?.let { data -> decodeSupportBitmap(data, decodeWidth) }
    } ?: image.url?.let { url -> repository.original(url, decodeWidth) }
    // A failed decode keeps the peeked bitmap, and finished still becomes true.
    if (decoded != null) bitmap.value = decoded
    finished.value = true
}
