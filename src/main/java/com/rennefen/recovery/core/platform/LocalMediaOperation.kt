package com.rennefen.recovery.core.platform

/** Local media operations exposed to the workspace UI. */
enum class LocalMediaOperation {
    /**
     * Stored as the nullable LocalMediaToolState.operation, which starts out null.
     */
    Selecting, Processing, Previewing, Saving, Sharing
}
