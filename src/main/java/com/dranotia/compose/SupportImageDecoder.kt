package com.dranotia.compose

import kotlin.io.encoding.Base64

internal suspend fun decodeSelectedImage(selected: CustomerSupportImage): ByteArray? {
    // Oversized payloads are skipped instead of decoded
    if (selected.base64.length > 13981017) return null
    // Malformed Base64 yields null instead of throwing to the caller.
    return runCatching { Base64.decode(selected.base64) }.getOrNull()
}
