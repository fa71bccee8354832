package com.rennefen.recovery.core.recovery

/** Identifier of one scan task row. */
data class ScanTaskId(val value: String)
