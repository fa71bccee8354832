package com.rennefen.recovery.feature.results

import android.view.Window
import android.view.WindowManager
import java.util.WeakHashMap

// Counts FLAG_SECURE leases per window; the flag is cleared again only when the
// last lease is released and the window was not secure to begin with.
internal object SecurePreviewLeases {
    private data class Entry(
        val originallySecure: Boolean,
        var count: Int,
    )

    /**
     * Weak keys let an unreachable window drop out without a matching release.
     */
    private val entries = WeakHashMap<Window, Entry>()

    fun acquire(window: Window): Boolean {
        /**
         * A repeat acquire only adds to the count and reports the flag's current state.
         */
        entries[window]?.let { entry ->
            entry.count++
            return (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        }

        val original = (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val applied = (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        /**
         * A lease is recorded only if the flag actually took; otherwise no entry exists and the
         * caller's later release does nothing.
         */
        if (applied) {
            entries[window] = Entry(originallySecure = original, count = 1)
        }
        return applied
    }

    fun release(window: Window) {
        val entry = entries[window] ?: return
        entry.count--
        if (entry.count == 0) {
            entries.remove(window)
            if (!entry.originallySecure) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}
