/*
 * What inspection concluded about a file's video content, with Unknown as the fallback.
 */
package com.rennefen.recovery.core.recovery

enum class VideoEvidence {
    Unknown,
    VideoTrack,
    NoVideo,
    StillImage,
    EncryptedVideo,
}
