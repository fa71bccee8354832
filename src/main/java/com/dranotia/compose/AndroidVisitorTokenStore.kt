package com.dranotia.compose

import android.content.Context

/** [VisitorTokenStore] kept in the app's private shared preferences. */
class AndroidVisitorTokenStore(context: Context) : VisitorTokenStore {
    private val preferences = context.applicationContext.getSharedPreferences("dranotia.visitor.tokens", Context.MODE_PRIVATE)

    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putString(key: String, value: String) {
        check(preferences.edit().putString(key, value).commit()) { "visitor token not saved" }
    }

    override fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
