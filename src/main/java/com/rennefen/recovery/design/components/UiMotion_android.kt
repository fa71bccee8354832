/*
 * Reports whether decorative motion may run in Compose: the hosting view must have window focus
 * and be visible, and the system animator duration scale must be above zero. The answer lives in a
 * MutableState remembered per view, so reads recompose when it changes. A DisposableEffect
 * registers a window-focus listener and a settings ContentObserver, both recomputing the state,
 * and removes them on dispose. Membership motion uses the same check.
 */
package com.rennefen.recovery.design.components

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
internal fun platformMembershipMotionAllowed(): Boolean = platformDecorativeMotionAllowed()

@Composable
internal fun platformDecorativeMotionAllowed(): Boolean {
    val view = LocalView.current
    val allowed = remember(view) {
        mutableStateOf(view.hasWindowFocus() && animationsEnabled(view))
    }
    DisposableEffect(view) {
        fun update() {
            allowed.value = view.hasWindowFocus() && view.visibility == View.VISIBLE && animationsEnabled(view)
        }
        val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { update() }
        val handler = Handler(Looper.getMainLooper())
        val resolver = view.context.contentResolver
        // The handler runs on the main looper, so onChange writes the state on the main thread.
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                update()
            }
        }
        view.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        // Runs once at setup so the visibility check, which the initial value skips, applies at
        // once.
        update()
        onDispose {
            // Removing a listener from a dead ViewTreeObserver throws, so the removal is guarded.
            if (view.viewTreeObserver.isAlive) {
                view.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
            }
            resolver.unregisterContentObserver(observer)
        }
    }
    return allowed.value
}

/**
 * A missing setting counts as 1, so animations stay on; a scale of 0 gives false, 0.5 gives true,
 * and any read failure gives false.
 */
private fun animationsEnabled(view: View): Boolean = runCatching {
    Settings.Global.getFloat(
        view.context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) > 0f
}.getOrDefault(false)
