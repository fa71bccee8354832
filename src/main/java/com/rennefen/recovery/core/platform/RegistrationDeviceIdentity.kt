/*
 * Resolves a registration device ID, optionally from an existing one, and describes the device.
 */
package com.rennefen.recovery.core.platform

interface RegistrationDeviceIdentity {
    suspend fun resolveId(existingId: String?): String

    suspend fun describe(): RegistrationDeviceInfo
}
