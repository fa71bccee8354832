/*
 * Bundles a titled introduction and its list of checks for one RecoveryScene; sourceUrl may be
 * null.
 */
package com.rennefen.recovery.core.support

import com.rennefen.recovery.core.product.RecoveryScene

data class RecoveryGuidance(
    val scene: RecoveryScene,
    val title: String,
    val introduction: String,
    val checks: List<RecoveryCheck>,
    val sourceUrl: String? = null,
)
