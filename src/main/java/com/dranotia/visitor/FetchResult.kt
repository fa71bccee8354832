/*
 * Executes one blocking call and returns the parsed JSON body paired with the X-PW-Visitor-Token
 * header, which is null when absent; failures throw PwVisitorException.
 */
package com.dranotia.visitor

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal fun fetchResult(
    client: OkHttpClient,
    builder: Request.Builder,
): Pair<JSONObject, String?> =
    client.newCall(builder.build()).execute().use { resp ->
        val body = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // An unparseable body or an empty error field falls back to the status code, e.g.
            // "HTTP 503".
            val serverError = runCatching { JSONObject(body).optString("error") }.getOrNull()
            throw PwVisitorException(
                serverError.takeUnless { it.isNullOrEmpty() } ?: "HTTP ${resp.code}",
                resp.code,
            )
        }
        JSONObject(body) to resp.header("X-PW-Visitor-Token")
    }
