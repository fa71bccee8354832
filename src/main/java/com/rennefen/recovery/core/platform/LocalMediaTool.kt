package com.rennefen.recovery.core.platform

/** Local media tools exposed by the workspace. */
enum class LocalMediaTool {
    /**
     * PhotoCompress is the default tool of a fresh LocalMediaToolState.
     */
    PhotoConvert, VideoFrame, OriginalCopy, PhotoCompress
}
