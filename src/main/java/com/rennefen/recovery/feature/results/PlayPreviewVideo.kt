package com.rennefen.recovery.feature.results

import com.rennefen.recovery.core.product.PolicyAwareVideoPreview
import com.rennefen.recovery.core.product.PreviewAccess
import com.rennefen.recovery.core.recovery.LibraryItem
import com.rennefen.recovery.core.recovery.MediaLibrary

private suspend fun playPreviewVideo(
    library: MediaLibrary,
    item: LibraryItem,
    access: PreviewAccess,
) {
    // A library that is not a PolicyAwareVideoPreview throws IllegalStateException here, so
    // nothing plays.
    val preview = library as? PolicyAwareVideoPreview
        ?: error("当前播放器尚未接入预览规则")
    preview.playVideo(item.id, access)
}
