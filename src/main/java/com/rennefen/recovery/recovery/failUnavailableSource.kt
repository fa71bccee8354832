/*
 * Pauses playback, then reports an unavailable source through the activity's fail.
 */
package com.rennefen.recovery.recovery

import androidx.media3.exoplayer.ExoPlayer

internal suspend fun failUnavailableSource(
    player: ExoPlayer,
    activity: VideoPlayerActivity,
) {
    player.pause()
    activity.fail("来源授权或文件不可用，请返回重新授权")
}
