/*
 * Video container formats that can be told apart, with Unknown when none matches.
 */
package com.rennefen.recovery.core.recovery

enum class VideoFormat {
    Unknown,
    MP4,
    MOV,
    ThreeGP,
    WebM,
    MKV,
}
