package com.rennefen.recovery.core.product

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun parseFreeExportLimit(config: JsonObject): Long {
    // Keys that are absent are skipped; present ones must hold a plain non-negative integer.
    val values = listOf("freeCounts", "free_count").mapNotNull { key ->
        val element = config[key] ?: return@mapNotNull null
        val raw = (element as? JsonPrimitive)?.contentOrNull?.trim()
            ?: error("免费额度配置异常")
        if (!Regex("[0-9]+").matches(raw)) error("免费额度配置异常")
        // Catches digit strings beyond Long.MAX_VALUE.
        raw.toLongOrNull() ?: error("免费额度配置异常")
    }
    // At least one key is required, and if both are present they must agree: "5" and 5 give 5,
    // while 5 and 6 fail.
    if (values.isEmpty() || values.distinct().size != 1) error("免费额度配置缺失或不一致")
    return values.first()
}
