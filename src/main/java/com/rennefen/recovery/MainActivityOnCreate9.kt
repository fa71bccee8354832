/*
 * Invoking it suspends on MainActivity's allFilesPermission and returns that Boolean result.
 */
package com.rennefen.recovery

internal class MainActivityOnCreate9(private val receiver:MainActivity) {
    suspend operator fun invoke():Boolean = with(receiver) { allFilesPermission() }
}
