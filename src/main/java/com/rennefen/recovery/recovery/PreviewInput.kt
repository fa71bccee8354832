/*
 * Pairs a load model with a version string.
 */
package com.rennefen.recovery.recovery

internal data class PreviewInput(
    val model: Any,
    val version: String,
)
