/*
 * Forwards a MediaType to MainActivity's phonePermission, returning its Boolean result when
 * invoked.
 */
package com.rennefen.recovery

import com.rennefen.recovery.core.recovery.MediaType

internal class MainActivityOnCreate6(private val receiver: MainActivity) {
    suspend operator fun invoke(type: MediaType):Boolean=with(receiver){ phonePermission(type) }
}
