package com.rennefen.recovery.core.recovery

/** Identifier of one registered scan source row. */
data class ScanSourceId(val value: String)
