/*
 * Records the result of inspecting one candidate video; every field defaults to the unknown or
 * empty case.
 */
package com.rennefen.recovery.core.recovery

data class VideoInspection(
    val format: VideoFormat = VideoFormat.Unknown,
    val structure: StructureStatus = StructureStatus.Unrecognized,
    val evidence: VideoEvidence = VideoEvidence.Unknown,
    val durationMillis: Long? = null,
    val width: Long? = null,
    val height: Long? = null,
    val codec: String? = null,
    val seekable: Boolean = false,
    val bytesRead: Long = 0,
    val reason: String? = null,
    val failure: ScanInterruption? = null,
    val recordedEpochMillis: Long? = null
) {
    /**
     * A recognized format still fails this check when the evidence is a still image.
     */
    val containerCandidate: Boolean
        get() = format != VideoFormat.Unknown && evidence != VideoEvidence.StillImage

    /**
     * Encrypted video counts as having a video track too.
     */
    val hasVideoTrack: Boolean
        get() = evidence == VideoEvidence.VideoTrack || evidence == VideoEvidence.EncryptedVideo
}
