/*
 * Describes a labelled option whose three flags all default to true.
 */
package com.rennefen.recovery.core.recovery

data class AppSourceStrategy(
    val id: String,
    val label: String,
    val detail: String,
    val available: Boolean = true,
    val interactive: Boolean = true,
    val recommended: Boolean = true,
)
