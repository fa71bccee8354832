package com.dranotia.visitor

import okhttp3.WebSocket

// Tear down the disconnected socket.
private fun cancelDisconnectedSocket(ws: WebSocket) {
    // cancel needs no close handshake, so it works on a dead connection.
    ws.cancel()
}
