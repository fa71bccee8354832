/*
 * Suspending storage for one registration identifier that is written only if absent.
 */
package com.rennefen.recovery.core.platform

interface RegistrationIdentityStorage {
    suspend fun read(): String?

    suspend fun insertIfAbsent(value: String): String
}
