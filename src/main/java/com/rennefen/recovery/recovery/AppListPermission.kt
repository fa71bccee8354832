package com.rennefen.recovery.recovery

import android.content.Context
import android.content.pm.PackageManager
import com.rennefen.recovery.core.recovery.mayRequestAppListAccess

/**
 * The vendor "GET_INSTALLED_APPS" runtime permission some Android builds require before the
 * installed-app list may be read. A denial is remembered, and the request is offered again only
 * after the 48 h rule of mayRequestAppListAccess.
 */
object AppListPermission {
    const val PERMISSION = "com.android.permission.GET_INSTALLED_APPS"
    private const val PREFS = "app-list-permission"
    private const val DENIED_AT = "denied-at"

    /** True only where the system defines the permission. */
    fun supported(context: Context): Boolean =
        runCatching { context.packageManager.getPermissionInfo(PERMISSION, 0); true }.getOrDefault(false)

    fun granted(context: Context): Boolean =
        context.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED

    fun mayRequest(context: Context): Boolean =
        supported(context) && !granted(context) && mayRequestAppListAccess(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(DENIED_AT, 0L),
            System.currentTimeMillis(),
        )

    /** Stores the time of a refusal; a grant clears it. */
    fun recordResult(context: Context, granted: Boolean) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (granted) editor.remove(DENIED_AT) else editor.putLong(DENIED_AT, System.currentTimeMillis())
        editor.apply()
    }
}
