package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.ImageInspection
import com.rennefen.recovery.core.recovery.VideoInspection

data class ContentResult(
    val id: String,
    val image: ImageInspection? = null,
    val video: VideoInspection? = null,
) {
    /**
     * Runs on every construction, copy() included; both or neither set throws
     * IllegalArgumentException.
     */
    init {
        // Exactly one of image or video must be present.
        require((image == null) != (video == null))
    }
}
