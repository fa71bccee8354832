/*
 * Checks a compressed video before it is sent, and each failed require throws
 * IllegalArgumentException with its message.
 */
package com.dranotia.visitor

import java.io.File

internal suspend fun validateCompressedVideoFile(file: File) {
    require(file.isFile && file.canRead() && file.length() > 0) { "视频文件无效，请重新选择" }
    // A file of exactly MAX_BYTES is rejected, and the mp4 check ignores case.
    require(file.length() < PwVideoCompressor.MAX_BYTES) { "视频太大，无法发送，请选择压缩后小于 50MB 的视频" }
    require(file.extension.equals("mp4", true)) { "仅支持压缩后的 MP4 视频" }
}
