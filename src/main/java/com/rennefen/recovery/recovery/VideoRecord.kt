/*
 * Converts a VideoInspection to and from a JSON string with one key per field, storing enums by
 * name and absent optional values as JSON null. decode reads back the same keys that encode
 * writes, so key names must change in both places together. A stored enum name that no longer
 * exists makes valueOf throw.
 */
package com.rennefen.recovery.recovery

import com.rennefen.recovery.core.recovery.ScanInterruption
import com.rennefen.recovery.core.recovery.StructureStatus
import com.rennefen.recovery.core.recovery.VideoEvidence
import com.rennefen.recovery.core.recovery.VideoFormat
import com.rennefen.recovery.core.recovery.VideoInspection

import org.json.JSONObject

object VideoRecord {
    fun encode(v: VideoInspection): String = JSONObject()
        .put("format", v.format.name)
        .put("structure", v.structure.name)
        .put("evidence", v.evidence.name)
        .put("duration", v.durationMillis ?: JSONObject.NULL)
        .put("width", v.width ?: JSONObject.NULL)
        .put("height", v.height ?: JSONObject.NULL)
        .put("codec", v.codec ?: JSONObject.NULL)
        .put("seekable", v.seekable)
        .put("bytes", v.bytesRead)
        .put("reason", v.reason ?: JSONObject.NULL)
        .put("failure", v.failure?.name ?: JSONObject.NULL)
        .put("recorded", v.recordedEpochMillis ?: JSONObject.NULL)
        .toString()

    /**
     * isNull is true both for an explicit null and for a missing key, so a record lacking an
     * optional key reads as null.
     */
    private fun nullableLong(obj: JSONObject, key: String): Long? =
        if (obj.isNull(key)) null else obj.getLong(key)

    fun decode(raw: String): VideoInspection {
        // Malformed text makes the JSONObject constructor throw JSONException.
        val obj = JSONObject(raw)
        // The non-optional keys format, structure, evidence, seekable and bytes throw
        // JSONException if absent, since only the optional ones are read through isNull.
        return VideoInspection(
            format = VideoFormat.valueOf(obj.getString("format")),
            structure = StructureStatus.valueOf(obj.getString("structure")),
            evidence = VideoEvidence.valueOf(obj.getString("evidence")),
            durationMillis = nullableLong(obj, "duration"),
            width = nullableLong(obj, "width"),
            height = nullableLong(obj, "height"),
            codec = if (obj.isNull("codec")) null else obj.getString("codec"),
            seekable = obj.getBoolean("seekable"),
            bytesRead = obj.getLong("bytes"),
            reason = if (obj.isNull("reason")) null else obj.getString("reason"),
            failure = if (obj.isNull("failure")) null else ScanInterruption.valueOf(obj.getString("failure")),
            recordedEpochMillis = nullableLong(obj, "recorded"),
        )
    }
}
