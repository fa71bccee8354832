/*
 * Times a selection tap against the frame that shows it. touch records the pointer-up time,
 * requested arms a pending measurement, and displayed matches it by id and state, then logs once
 * the next frame commits. All state is held in a singleton.
 */
package com.rennefen.recovery.recovery

import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import java.lang.ref.WeakReference

// Logs the time from the last pointer-up to the frame commit that shows a selection change.
object SelectionLatency {
    private data class Pending(val id: String, val selected: Boolean, val event: Long)

    private var root: WeakReference<View> = WeakReference(null)
    /**
     * At most one measurement is armed; each requested call replaces it.
     */
    private var pending: Pending? = null
    private var lastUp = 0L

    fun attach(view: View) {
        root = WeakReference(view)
    }

    // Remembers the time of the last pointer-up.
    fun touch(event: MotionEvent) {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            lastUp = event.eventTime
        }
    }

    fun requested(id: String, selected: Boolean) {
        val now = SystemClock.uptimeMillis()
        val current = root.get()
        // Example: lastUp 5000 and now 5400 gives 400, which is measured; now 6200 gives 1200,
        // which clears pending.
        val elapsed = now - lastUp
        // Only a focused window with a pointer-up within the last second is measured.
        pending = if (current?.hasWindowFocus() == true && elapsed in 0..1000) {
            Pending(id, selected, lastUp)
        } else {
            null
        }
    }

    fun displayed(id: String, selected: Boolean) {
        val current = pending ?: return
        if (current.id != id || current.selected != selected) return
        // Cleared before the view and API checks, so a matched display is consumed even when
        // nothing can be logged.
        pending = null
        val view = root.get() ?: return
        // Frame commit callbacks need API 29 and hardware rendering.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !view.isHardwareAccelerated) return
        view.viewTreeObserver.registerFrameCommitCallback {
            Log.i(
                "RecoveryInputLatency",
                "selection id=$id selected=$selected inputUp=${current.event} committed=${SystemClock.uptimeMillis()} millis=${SystemClock.uptimeMillis() - current.event}",
            )
        }
        // Forces a frame so the commit callback actually fires.
        view.invalidate()
    }
}
