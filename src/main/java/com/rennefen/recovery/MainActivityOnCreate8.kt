/*
 * Invoking it suspends on MainActivity's readPermission and returns that Boolean result.
 */
package com.rennefen.recovery

internal class MainActivityOnCreate8(private val receiver: MainActivity) {
    suspend operator fun invoke():Boolean=with(receiver){ readPermission() }
}
