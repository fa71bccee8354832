/*
 * Snapshot of recorder and player status: recording progress, input level, the finished recording,
 * the permission flow and which URL is playing.
 */
package com.dranotia.compose

data class SupportVoiceState(
    val recording: Boolean = false,
    val requestingPermission: Boolean = false,
    val elapsedMillis: Long = 0,
    val level: Float = 0f,
    val recorded: CustomerSupportVoice? = null,
    val error: String? = null,
    val playingUrl: String? = null,
    val permissionExplanation: Boolean = false,
    val permissionDenied: Boolean = false,
    val openingRecorder: Boolean = false
)
