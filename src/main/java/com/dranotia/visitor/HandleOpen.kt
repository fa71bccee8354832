package com.dranotia.visitor

import okhttp3.WebSocket

// Only the current socket of a still-valid session resets the retry counter.
internal suspend fun PwVisitorClient.handleOpen(
    ws: WebSocket,
    e: Int,
) {
    if (!valid(e) || socket !== ws) return
    retries = 0
    // CONNECTED is emitted before backgroundSync is called.
    emitState(PwVisitorClient.State.CONNECTED)
    backgroundSync(e)
}
