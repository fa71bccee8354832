/*
 * Forwards a document name to MainActivity's createDocument, yielding a nullable Uri.
 */
package com.rennefen.recovery

import android.net.Uri

internal class MainActivityOnCreate5(private val receiver: MainActivity) {
    suspend operator fun invoke(name:String):Uri?=with(receiver){ createDocument(name) }
}
