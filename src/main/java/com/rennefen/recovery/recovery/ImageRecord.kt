/*
 * Converts ImageInspection values to and from JSON strings, writing absent optional fields as JSON
 * null and reading them back through isNull checks. Both directions are memoized in access-ordered
 * maps that hold at most 64 entries each. Each map is read and written only inside a lock on
 * itself, so callers on different threads can share them.
 */
package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.ImageFormat
import com.rennefen.recovery.core.recovery.ImageInspection
import com.rennefen.recovery.core.recovery.PreviewStatus
import com.rennefen.recovery.core.recovery.ScanInterruption
import com.rennefen.recovery.core.recovery.StructureStatus
import org.json.JSONObject

object ImageRecord {
    // Access-ordered maps used as small LRU caches.
    private val encodings = LinkedHashMap<ImageInspection, String>(64, 0.75f, true)
    private val decoded = LinkedHashMap<String, ImageInspection>(64, 0.75f, true)
    fun encode(v: ImageInspection): String {
        // Only values with short text fields are cached, so a reason of 300 characters is encoded
        // anew on every call.
        val cacheable = (v.reason?.length ?: 0) <= 256 && (v.captureRaw?.length ?: 0) <= 128 && (v.captureOffset?.length ?: 0) <= 16
        if (cacheable) synchronized(encodings) { encodings[v] }?.let { return it }
        val encoded = JSONObject().put("format", v.format.name).put("structure", v.structure.name).put("width", v.width ?: JSONObject.NULL).put("height", v.height ?: JSONObject.NULL).put("bytes", v.bytesRead).put("reason", v.reason ?: JSONObject.NULL).put("preview", v.preview.name).put("failure", v.failure?.name ?: JSONObject.NULL).put("recorded", v.recordedEpochMillis ?: JSONObject.NULL).put("captureRaw", v.captureRaw ?: JSONObject.NULL).put("captureOffset", v.captureOffset ?: JSONObject.NULL).put("candidate", v.imageCandidate).toString()
        // With access order, keys.first() is the least recently used entry, so reaching 65 entries
        // evicts exactly one.
        if (cacheable) synchronized(encodings) { encodings[v] = encoded; if (encodings.size > 64) encodings.remove(encodings.keys.first()) }
        return encoded
    }

    fun decode(raw: String): ImageInspection {
        // Strings longer than 2048 characters are parsed on every call and never cached.
        val cacheable = raw.length <= 2048
        if (cacheable) synchronized(decoded) { decoded[raw] }?.let { return it }
        // Malformed JSON throws JSONException, and an unknown enum name makes valueOf throw
        // IllegalArgumentException.
        val o = JSONObject(raw)
        val value = ImageInspection(
            ImageFormat.valueOf(o.getString("format")),
            StructureStatus.valueOf(o.getString("structure")),
            if (o.isNull("width")) null else o.getLong("width"),
            if (o.isNull("height")) null else o.getLong("height"),
            o.getLong("bytes"),
            if (o.isNull("reason")) null else o.getString("reason"),
            PreviewStatus.valueOf(o.getString("preview")),
            if (o.isNull("failure")) null else ScanInterruption.valueOf(o.getString("failure")),
            if (o.isNull("recorded")) null else o.getLong("recorded"),
            if (o.isNull("captureRaw")) null else o.getString("captureRaw"),
            if (o.isNull("captureOffset")) null else o.getString("captureOffset")
        )
        // Evicts the least recently used entry once the size reaches 65.
        if (cacheable) synchronized(decoded) { decoded[raw] = value; if (decoded.size > 64) decoded.remove(decoded.keys.first()) }
        return value
    }
}
