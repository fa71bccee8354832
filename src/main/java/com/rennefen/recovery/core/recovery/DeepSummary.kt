/*
 * Immutable record pairing a parent and state with counters and nullable error.
 */
package com.rennefen.recovery.core.recovery

data class DeepSummary(val parent: String, val state: String, val offset: Long, val bytes: Long, val found: Long, val error: String?)
