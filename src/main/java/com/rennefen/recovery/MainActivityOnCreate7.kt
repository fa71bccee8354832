/*
 * Passes a scan Intent to MainActivity's chooseAppTree, returning its Uri-and-Int pair or null.
 */
package com.rennefen.recovery

import android.content.Intent
import android.net.Uri

import kotlin.Pair

internal class MainActivityOnCreate7(private val receiver: MainActivity) {
    suspend operator fun invoke(scanIntent:Intent): Pair<Uri, Int>? =with(receiver){ chooseAppTree(scanIntent) }
}
