package com.dranotia.visitor

import okhttp3.WebSocket

/** Cancel the socket being closed, if there is one. */
private fun closeInternalSocket(closingSocket: WebSocket?) {
    // cancel drops queued messages at once and sends no close frame.
    closingSocket?.cancel()
}
