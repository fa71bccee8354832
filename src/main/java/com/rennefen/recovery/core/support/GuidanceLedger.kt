/*
 * Serializable, versioned record of which guidance items were checked in each recovery scene,
 * empty by default.
 */
package com.rennefen.recovery.core.support

import com.rennefen.recovery.core.product.RecoveryScene
import kotlinx.serialization.Serializable

@Serializable
internal data class GuidanceLedger(
    val version: Int = 1,
    val checked: Map<RecoveryScene, Set<String>> = emptyMap(),
)
