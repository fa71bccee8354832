/*
 * Tags content as configured with a value, unconfigured with a reason, or failed.
 */
package com.rennefen.recovery.core.support

public sealed interface ContentState<out T> {
    public data class Configured<T>(val value: T) : ContentState<T>
    public data class NotConfigured(val reason: String) : ContentState<Nothing>
    public data class Failed(val message: String) : ContentState<Nothing>
}
