package com.dranotia.compose

import io.ktor.util.hex
import io.ktor.util.sha1

// Each part is length-prefixed so different splits of the same text give different keys.
fun supportTokenKey(configuration: CustomerSupportConfiguration, scope: String): String =
    "dranotia.visitor." + hex(
        sha1(
            listOf(
                configuration.server.trimEnd('/'),
                configuration.widgetKey,
                scope,
            ).joinToString(separator = "") { "${it.length}:$it" }.encodeToByteArray()
        )
    )
