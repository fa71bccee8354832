package com.dranotia.visitor

import android.content.Context
import java.security.MessageDigest

/**
 * Popup ids already shown for one client scope, kept in preferences so a reconnect or a restart
 * does not show the same popup again. Only the newest 500 ids are kept.
 */
internal class PwShownPopupStore(context: Context, scope: String) {
    private val preferences = context.applicationContext.getSharedPreferences("pw.visitor.popups", Context.MODE_PRIVATE)
    private val key = MessageDigest.getInstance("SHA-256").digest(scope.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    private val ids: LinkedHashSet<Long> = preferences.getString(key, null).orEmpty()
        .split(',')
        .mapNotNullTo(LinkedHashSet()) { it.toLongOrNull() }

    @Synchronized
    fun snapshot(): Set<Long> = ids.toSet()

    @Synchronized
    fun add(id: Long) {
        if (id <= 0 || !ids.add(id)) return
        while (ids.size > MAX_IDS) ids.remove(ids.first())
        preferences.edit().putString(key, ids.joinToString(",")).apply()
    }

    private companion object {
        const val MAX_IDS = 500
    }
}
