/*
 * Exposes MainActivity's readPermission as a suspending callable object returning Boolean.
 */
package com.rennefen.recovery

internal class MainActivityOnCreate3(private val receiver: MainActivity) {
    suspend operator fun invoke():Boolean=with(receiver){ readPermission() }
}
