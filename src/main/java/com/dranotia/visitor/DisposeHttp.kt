package com.dranotia.visitor

internal fun PwVisitorClient.disposeHttp() {
    // Abort in-flight HTTP/WebSocket calls and drop idle connections.
    http.dispatcher.cancelAll()
    http.connectionPool.evictAll()
    // Once its executor is shut down, this client cannot run queued calls.
    http.dispatcher.executorService.shutdown()
}
