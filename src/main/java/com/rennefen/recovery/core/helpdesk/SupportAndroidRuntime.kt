package com.rennefen.recovery.core.helpdesk

import androidx.activity.ComponentActivity
import java.lang.ref.WeakReference

/**
 * The activity the support pickers register their result callbacks with. It is held weakly and
 * cleared when that activity is destroyed, so a finished activity is never used or kept alive.
 */
object SupportAndroidRuntime {
    @Volatile private var current: WeakReference<ComponentActivity>? = null

    val activity: ComponentActivity?
        get() = current?.get()?.takeIf { !it.isFinishing && !it.isDestroyed }

    fun attach(activity: ComponentActivity) {
        current = WeakReference(activity)
    }

    /** Only the attached activity detaches; a newer one that already attached stays. */
    fun detach(activity: ComponentActivity) {
        if (current?.get() === activity) current = null
    }
}
