/*
 * A store with no backing: read always returns null and write throws IllegalStateException.
 */
package com.rennefen.recovery.core.platform

object UnavailablePrivateTextStore : PrivateTextStore {
    override suspend fun read(key: String): String? = null

    override suspend fun write(key: String, value: String): Unit =
        error("本地持久化尚未接入")
}
