/*
 * Parses image-message JSON and turns image references into absolute http(s) URLs, then decides
 * whether they should be fetched. Relative values must start with /media/ and are resolved against
 * the server. shouldAutoLoadSupportImage normalizes through supportImageUrl before the host check.
 * supportThumbnailUrl maps a same-origin /media/ file to /media-thumbnail/. Parse errors inside
 * the runCatching blocks become null or false.
 */
package com.dranotia.compose

import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.decodeURLPart
import io.ktor.http.encodedPath
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun parseSupportImagePayload(content: String): SupportImagePayload? = runCatching {
    val object_ = Json.parseToJsonElement(content).jsonObject
    // Because runCatching is inline, these returns leave the whole function. Missing or
    // non-integer width and height become 0, which supportImageFrame treats as square.
    if (object_["type"]?.jsonPrimitive?.content != "image") return null
    val url = object_["url"]?.jsonPrimitive?.contentOrNull ?: return null
    if (url.isBlank()) return null
    SupportImagePayload(
        url = url,
        width = object_["width"]?.jsonPrimitive?.intOrNull ?: 0,
        height = object_["height"]?.jsonPrimitive?.intOrNull ?: 0,
    )
}.getOrNull()

fun supportImageUrl(server: String, value: String): String? = runCatching {
    val full = when {
        value.startsWith("/media/") -> {
            // Decoding first also catches percent-encoded dots. The server URL's query and
            // fragment are dropped, so only its scheme, host and port are kept.
            if (value.decodeURLPart().contains("..") || value.contains('\\')) return null
            URLBuilder(server).apply { encodedPath = value; parameters.clear(); fragment = "" }.buildString()
        }
        value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true) -> value
        else -> return null
    }
    val parsed = Url(full)
    // This check also applies to absolute values that passed through unchanged, rejecting other
    // schemes, empty hosts and user info.
    if (parsed.protocol.name !in listOf("http", "https") || parsed.host.isBlank() || parsed.user != null || parsed.password != null) null else full
}.getOrNull()

fun isTrustedSupportImageUrl(server: String, url: String, trustedHosts: List<String> = emptyList()): Boolean {
    return runCatching {
        val base = Url(server)
        val image = Url(url)
        // Because && binds tighter than ||, this means same scheme, host and port, or a host
        // listed in trustedHosts with any scheme or port.
        image.protocol.name.equals(base.protocol.name, ignoreCase = true) &&
            image.host.equals(base.host, ignoreCase = true) &&
            image.port == base.port ||
            trustedHosts.any { image.host.equals(it, ignoreCase = true) }
    }.getOrDefault(false)
}

fun shouldAutoLoadSupportImage(
    server: String,
    url: String,
    trustedHosts: List<String> = emptyList(),
    autoLoadRemoteImages: Boolean = false,
): Boolean {
    val full = supportImageUrl(server, url) ?: return false
    // Other hosts load only when the caller opts in, and only over https.
    return isTrustedSupportImageUrl(server, full, trustedHosts) ||
        (autoLoadRemoteImages && Url(full).protocol.name == "https")
}

fun supportThumbnailUrl(server: String, value: String): String? = runCatching {
    val base = Url(server)
    val source = Url(value)
    // Only a URL on exactly the server's scheme, host and port, with no user info, query or
    // fragment, qualifies.
    if (source.protocol != base.protocol || !source.host.equals(base.host, ignoreCase = true) ||
        source.port != base.port || source.user != null || source.password != null ||
        !source.parameters.isEmpty() || source.fragment.isNotEmpty()
    ) return null
    val path = source.encodedPath
    if (!path.startsWith("/media/")) return null
    // The decoded name must be a single path segment with no control characters. The still-encoded
    // remainder is reused in the thumbnail path.
    val storedName = path.removePrefix("/media/").decodeURLPart()
    if (storedName.isBlank() || storedName.contains('/') || storedName.contains('\\') ||
        storedName.contains("..") || storedName.any { it.code < 0x20 }
    ) return null
    URLBuilder(source).apply {
        encodedPath = "/media-thumbnail/" + path.removePrefix("/media/")
    }.buildString()
}.getOrNull()
