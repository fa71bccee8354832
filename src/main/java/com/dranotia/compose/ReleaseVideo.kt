/*
 * Passes the video to the client's releaseVideo and does nothing else.
 */
package com.dranotia.compose

internal fun ReleaseVideo(client: CustomerSupportClient, video: CustomerSupportVideo) {
    client.releaseVideo(video)
}
