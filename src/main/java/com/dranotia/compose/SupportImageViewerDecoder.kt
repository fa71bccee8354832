package com.dranotia.compose

import kotlin.io.encoding.Base64

internal suspend fun decodeFullSelectedImage(selected: CustomerSupportImage): ByteArray? {
    // Oversized payloads are skipped instead of decoded
    if (selected.base64.length > 13981017) return null
    // Invalid Base64 returns null rather than propagating the decode exception.
    return runCatching { Base64.decode(selected.base64) }.getOrNull()
}
