package com.rennefen.recovery.core.recovery

/** Date range presets of the results filter; stored by name. */
enum class MediaDatePreset {
    All,
}
