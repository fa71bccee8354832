/*
 * Result of one access attempt: the chosen source, the next index, and an exhaustion flag.
 */
package com.rennefen.recovery.core.recovery

data class AppAccessAttemptResult(
    val choice: SourceChoice,
    val nextIndex: Int,
    val exhausted: Boolean,
)
