package com.dranotia.visitor

import okhttp3.WebSocket

// The socket closed; no response is passed on.
internal suspend fun PwVisitorClient.handleClosed(
    ws: WebSocket,
    e: Int,
) {
    // Unlike open and message, no stale-socket check is made here.
    this.disconnected(ws, e)
}
