/*
 * Recovery can run here, needs a desktop, or is unavailable with a reason.
 */
package com.rennefen.recovery.core.recovery

sealed interface RecoveryCapability {
    data object Available : RecoveryCapability
    data object RequiresDesktop : RecoveryCapability
    data class Unavailable(val reason: String) : RecoveryCapability
}
