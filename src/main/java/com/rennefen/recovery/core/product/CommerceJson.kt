package com.rennefen.recovery.core.product

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** JSON used for saved commerce records and server answers; unknown keys are ignored. */
internal val commerceJson = Json { ignoreUnknownKeys = true }

/** The primitive content under [key] (strings, numbers and booleans alike), or null when absent, null or not a primitive. */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

/** The object under [key], or null when absent or of another kind. */
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
