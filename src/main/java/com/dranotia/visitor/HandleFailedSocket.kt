package com.dranotia.visitor

import okhttp3.Response
import okhttp3.WebSocket

// The socket failed; the failing response, if any, is passed on.
internal suspend fun PwVisitorClient.handleFailure(
    ws: WebSocket,
    e: Int,
    response: Response?,
) {
    // Response is null when the failure happened without any HTTP reply.
    this.disconnected(ws, e, response)
}
