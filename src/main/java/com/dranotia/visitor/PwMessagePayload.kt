/*
 * Holds the display fields of a message card and reads them from a JSON string, taking the
 * action's type and url from a nested action object. parse returns null for null, blank or
 * malformed input, because runCatching turns any JSON exception into null. isExpired compares
 * expireTs, in seconds, with the current time.
 */
package com.dranotia.visitor

import org.json.JSONObject

data class PwMessagePayload(
    val title: String = "",
    val imageUrl: String = "",
    val background: String = "",
    val buttonText: String = "",
    val actionType: String = "",
    val actionUrl: String = "",
    val expireTs: Long = 0,
    val layout: String = "card",
) {
    companion object {
        fun parse(json: String?): PwMessagePayload? = runCatching {
            if (json.isNullOrBlank()) return null
            val value = JSONObject(json)
            val action = value.optJSONObject("action")
            PwMessagePayload(
                title = value.optString("title"),
                imageUrl = value.optString("image_url"),
                background = value.optString("background"),
                buttonText = value.optString("button_text"),
                actionType = action?.optString("type").orEmpty(),
                actionUrl = action?.optString("url").orEmpty(),
                expireTs = value.optLong("expire_ts"),
                layout = value.optString("layout", "card"),
            )
        }.getOrNull()
    }

    /**
     * An expireTs of 0 or less means no expiry; with expireTs 100 the message counts as expired at
     * nowSec 100 and later.
     */
    fun isExpired(nowSec: Long = System.currentTimeMillis() / 1000): Boolean =
        expireTs > 0 && expireTs <= nowSec
}
