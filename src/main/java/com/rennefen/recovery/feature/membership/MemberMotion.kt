/*
 * Pairs an enabled flag with a read-only Compose State<Float> phase.
 */
package com.rennefen.recovery.feature.membership

import androidx.compose.runtime.State

class MemberMotion(
    val enabled: Boolean,
    val phase: State<Float>
)
