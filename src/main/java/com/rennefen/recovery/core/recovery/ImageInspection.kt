package com.rennefen.recovery.core.recovery

/**
 * Structural result of inspecting a candidate: its detected format, structure status,
 * declared dimensions, how many bytes were read, and the preview outcome.
 */
data class ImageInspection(
    val format: ImageFormat = ImageFormat.Unknown,
    val structure: StructureStatus = StructureStatus.Unrecognized,
    val width: Long? = null,
    val height: Long? = null,
    val bytesRead: Long = 0,
    val reason: String? = null,
    val preview: PreviewStatus = PreviewStatus.NotAttempted,
    val failure: ScanInterruption? = null,
    val recordedEpochMillis: Long? = null,
    val captureRaw: String? = null,
    val captureOffset: String? = null,
) {
    /** True when the detected format is a known image format (neither Unknown nor OtherContainer). */
    val imageCandidate: Boolean get() = format != ImageFormat.Unknown && format != ImageFormat.OtherContainer
}
