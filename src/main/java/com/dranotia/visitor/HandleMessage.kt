package com.dranotia.visitor

import okhttp3.WebSocket
import org.json.JSONObject

// Messages from a stale or replaced socket are ignored; parse and handling errors are dropped.
internal suspend fun PwVisitorClient.handleMessage(
    ws: WebSocket,
    e: Int,
    text: String,
) {
    // !== compares identity, so only this exact socket instance passes.
    if (!valid(e) || socket !== ws) return
    runCatching { handle(JSONObject(text), e) }
}
