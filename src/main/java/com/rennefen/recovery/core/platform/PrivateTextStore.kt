/*
 * A suspending text store addressed by key, where read may return null.
 */
package com.rennefen.recovery.core.platform

interface PrivateTextStore {
    suspend fun read(key: String): String?

    suspend fun write(key: String, value: String)
}
