/*
 * Holds one recovery step: its id, title and instruction text.
 */
package com.rennefen.recovery.core.support

data class RecoveryCheck(
    val id: String,
    val title: String,
    val instruction: String,
)
