/*
 * Stores a downloaded video file in the client's playback cache, when one is set.
 */
package com.dranotia.visitor

import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

internal suspend fun PwVisitorClient.cacheVideo(
    file: File,
    remote: String,
    video: JSONObject,
) {
    // optLong gives 0 when size is absent, and toHttpUrl throws on a malformed URL.
    videoPlaybackCache?.store(file, remote.toHttpUrl().toString(), video.optLong("size"))
}
