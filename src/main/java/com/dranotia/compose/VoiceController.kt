/*
 * Supplies helpers for support voice messages: a local playback key for unsent recordings, mapping
 * of microphone readings to a 0..1 meter level, payload and duration parsing, and recording
 * validation.
 */
package com.dranotia.compose

import kotlin.math.ceil
import kotlin.math.pow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun supportVoiceRecordingPlaybackKey(voice: CustomerSupportVoice): String =
    "pw-local:${voice.base64.hashCode()}:${voice.base64.length}:${voice.durationMillis}"

fun supportVoiceLevelFromDecibels(decibels: Float): Float {
    if (!decibels.isFinite()) return 0f
    // Maps -48 dB .. -3 dB onto 0 .. 1
    val normalized = ((decibels + 48f) / 45f)
        .coerceIn(0f, 1f)
    // The 1.4 power keeps quiet input low: a normalized 0.5 becomes about 0.38.
    return normalized.pow(1.4f)
}

fun supportVoiceLevelFromAmplitude(amplitude: Int): Float {
    if (amplitude <= 0) return 0f
    // Amplitude is clamped to 32767, so full scale gives 0 dB and level 1, while 3277 gives about
    // -20 dB and level 0.51.
    return supportVoiceLevelFromDecibels(
        (kotlin.math.log10(
            amplitude.coerceAtMost(Short.MAX_VALUE.toInt()) / Short.MAX_VALUE.toDouble()
        ) * 20.0).toFloat()
    )
}

fun parseSupportVoicePayload(content: String): MediaPayload? =
    parseMediaPayload(content)?.takeIf { it.type == "voice" || it.type == "audio" }

/**
 * A duration of 2.1 yields 3; a missing, unparseable, zero or negative duration yields 0.
 */
fun voiceDurationSeconds(content: String): Int =
    runCatching { Json.parseToJsonElement(content).jsonObject["duration"]?.jsonPrimitive?.doubleOrNull ?: 0.0 }
        .getOrDefault(0.0)
        .takeIf { it.isFinite() && it > 0.0 }
        ?.let { ceil(it).toInt().coerceAtLeast(1) }
        ?: 0

internal fun validSupportVoice(voice: CustomerSupportVoice): Boolean =
    voice.durationMillis in 1_000..60_000 &&
        voice.mimeType in setOf("audio/mp4", "audio/x-m4a") &&
        voice.base64.isNotBlank() &&
        voice.base64.length <= SUPPORT_VOICE_MAX_BASE64_BYTES
