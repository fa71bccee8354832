/*
 * Serializable theme choices: follow the system, or force light or dark.
 */
package com.rennefen.recovery.app

import kotlinx.serialization.Serializable

@Serializable
enum class Appearance { System, Light, Dark }
