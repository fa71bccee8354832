package com.rennefen.recovery.recovery

import android.content.ContentValues
import androidx.core.content.contentValuesOf
import java.security.MessageDigest

/** ContentValues from column/value pairs, as used by every insert and update of the engine. */
internal fun values(vararg pairs: Pair<String, Any?>): ContentValues = contentValuesOf(*pairs)

/**
 * Deterministic id from its parts: the SHA-256 of the parts joined by NUL, as 32 hex characters.
 * The same parts always give the same id, in every process.
 */
internal fun stableId(vararg parts: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(parts.joinToString("\u0000").toByteArray(Charsets.UTF_8))
    return digest.take(16).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
