/*
 * Pauses the given player first, then passes a fixed message to fail.
 */
package com.rennefen.recovery.recovery

import androidx.media3.exoplayer.ExoPlayer

internal fun VideoPlayerActivity.pauseOnSourceChange(p: ExoPlayer) { p.pause(); fail("视频来源已变化，请返回重新查找") }
