package com.dranotia.visitor

import kotlinx.coroutines.delay

// Waits, then reopens the socket, or bootstraps again if that never succeeded.
internal suspend fun PwVisitorClient.reconnectAfter(
    seconds: Long,
    e: Int,
) {
    delay(seconds * 1000L)
    reconnect = null
    when {
        // A session invalidated during the wait stops here without reconnecting.
        !valid(e) -> {}
        bootstrapped -> openSocket(e)
        else -> bootstrap(e)
    }
}
