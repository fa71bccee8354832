/*
 * Keeps one registration identifier under a fixed key of a PrivateTextStore, so that the first
 * value saved is the one every later call gets back.
 */
package com.rennefen.recovery.core.platform

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PrivateTextRegistrationIdentityStorage(
    private val store: PrivateTextStore,
    private val key: String
) : RegistrationIdentityStorage {
    override suspend fun read(): String? = store.read(key)

    override suspend fun insertIfAbsent(value: String): String =
        creationMutex.withLock {
            store.read(key) ?: run {
                store.write(key, value)
                store.read(key) ?: error("设备标识保存失败，请重试")
            }
        }

    private companion object {
        private val creationMutex = Mutex()
    }
}
