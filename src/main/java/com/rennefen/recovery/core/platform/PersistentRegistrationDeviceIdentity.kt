/*
 * Resolves the registration device id under a mutex and reports device details from the supplied
 * function.
 */
package com.rennefen.recovery.core.platform

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PersistentRegistrationDeviceIdentity(
    private val storage: RegistrationIdentityStorage,
    private val generate: () -> String,
    private val information: suspend () -> RegistrationDeviceInfo
) : RegistrationDeviceIdentity {
    private val mutex = Mutex()

    override suspend fun resolveId(existingId: String?): String = mutex.withLock {
        require(existingId == null || existingId.isNotBlank())
        val storedId = storage.read()
        // A blank stored value is treated as an error, not as absence.
        check(storedId?.isBlank() != true) { "设备标识读取异常，请重试" }
        // Something is written only when nothing is stored: the caller's id if given, else a
        // generated one.
        val candidate = storedId ?: storage.insertIfAbsent(existingId ?: generate())
        check(candidate.isNotBlank()) { "设备标识保存失败，请重试" }
        // A caller-supplied id takes precedence over the stored one
        existingId ?: candidate
    }

    override suspend fun describe(): RegistrationDeviceInfo = information()
}
