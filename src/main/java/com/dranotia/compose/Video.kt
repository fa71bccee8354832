/*
 * Checks size limits for support videos before and after upload, and formats byte counts for
 * display in decimal units.
 */
package com.dranotia.compose

import kotlin.ranges.coerceAtLeast

const val SUPPORT_VIDEO_MAX_BYTES = 50_000_000L
const val SUPPORT_VIDEO_TOO_LARGE = "视频太大，无法发送，请选择压缩后小于 50MB 的视频"
const val SUPPORT_VIDEO_UPLOAD_LIMIT = "视频上传被服务器限制，请稍后重试"

fun validPreparedSupportVideo(video: CustomerSupportVideo): Boolean =
    video.path.isNotBlank() && video.byteCount in 1 until SUPPORT_VIDEO_MAX_BYTES

fun validUploadedSupportVideo(content: String): Boolean {
    val payload = parseMediaPayload(content) ?: return false
    return payload.type == "video" &&
        payload.url.startsWith("/media/visitor_") &&
        payload.size in 1 until SUPPORT_VIDEO_MAX_BYTES
}

fun supportVideoSizeText(bytes: Long): String = when {
    bytes < 1_000L -> "${bytes.coerceAtLeast(0)} B"
    bytes < 1_000_000L -> "${bytes / 1_000L} KB"
    else -> "${bytes / 1_000_000L}.${(bytes % 1_000_000L / 100_000L)} MB"
}
