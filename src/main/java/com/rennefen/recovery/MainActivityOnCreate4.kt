/*
 * Exposes MainActivity's writePermission as a suspending callable object returning Boolean.
 */
package com.rennefen.recovery

internal class MainActivityOnCreate4(private val receiver: MainActivity) {
    suspend operator fun invoke():Boolean=with(receiver){ writePermission() }
}
