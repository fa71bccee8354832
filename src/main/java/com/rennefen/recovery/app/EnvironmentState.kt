/*
 * Environment info lifecycle: Idle and Loading carry nothing, Ready holds the loaded info, and
 * Failed holds a message.
 */
package com.rennefen.recovery.app

import com.rennefen.recovery.core.environment.EnvironmentInfo

sealed interface EnvironmentState {
    data object Idle : EnvironmentState
    data object Loading : EnvironmentState
    data class Ready(val value: EnvironmentInfo) : EnvironmentState
    data class Failed(val message: String) : EnvironmentState
}
