/*
 * Callbacks for a video pick: optional progress updates and a result with a video or null plus an
 * error string.
 */
package com.dranotia.compose

interface CustomerSupportVideoListener {
    fun onProgress(progress: Float) {}
    fun onResult(video: CustomerSupportVideo?, error: String)
}
