/*
 * Plays a video by id within the limits a PreviewAccess imposes.
 */
package com.rennefen.recovery.core.product

interface PolicyAwareVideoPreview {
    suspend fun playVideo(id: String, access: PreviewAccess)
}
