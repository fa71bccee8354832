/*
 * Validates a support server string as an http or https base URL, and any parse exception yields
 * false.
 */
package com.dranotia.compose

import io.ktor.http.Url

fun isValidSupportServer(server: String): Boolean = runCatching {
    if (!server.startsWith("http://", ignoreCase = true) && !server.startsWith("https://", ignoreCase = true)) return false
    if (server.any { it.isWhitespace() }) return false
    val url = Url(server)
    url.protocol.name in listOf("http", "https") &&
        url.host.isNotBlank() &&
        url.user == null &&
        url.password == null &&
        url.parameters.isEmpty() &&
        url.fragment.isEmpty() &&
        !url.encodedPath.trimEnd('/').endsWith("/api/v1")
}.getOrDefault(false)
