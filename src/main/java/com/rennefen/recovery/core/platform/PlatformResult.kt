/*
 * Outcome of a platform call: a value on success, or one of four other cases, where only Failure
 * carries a message.
 */
package com.rennefen.recovery.core.platform

sealed interface PlatformResult<out T> {
    data class Success<T>(val value: T) : PlatformResult<T>
    data object Cancelled : PlatformResult<Nothing>
    data object Denied : PlatformResult<Nothing>
    data object Unavailable : PlatformResult<Nothing>
    data class Failure(val message: String) : PlatformResult<Nothing>
}
