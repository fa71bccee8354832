package com.dranotia.compose

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

// Returns null when the image payload is not valid Base64.
@OptIn(ExperimentalEncodingApi::class)
internal fun CustomerSupportImage.decodeImageBytesOrNull(): ByteArray? =
    runCatching { Base64.decode(base64) }.getOrNull()
