package com.rennefen.recovery.core.recovery

/**
 * 可恢复的扫描检查点。
 */
data class ScanCheckpoint(
    val generation: Long,
    val activeDirectory: String?,
    val lastActivityEpochMillis: Long,
)
