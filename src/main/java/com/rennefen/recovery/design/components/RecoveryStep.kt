package com.rennefen.recovery.design.components

/**
 * A title and description pair for one recovery step; data-class equality compares both fields.
 */
data class RecoveryStep(
    val title: String,
    val description: String,
)
