package com.rennefen.recovery

import android.content.Context
import com.rennefen.recovery.core.platform.PrivateTextStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the app's private texts in its own preferences file. Writes are committed before they
 * return, so a process started afterwards (the video player) reads the stored value.
 */
class AndroidPrivateTextStore(context: Context) : PrivateTextStore {
    private val prefs = context.applicationContext.getSharedPreferences("private-text", Context.MODE_PRIVATE)

    override suspend fun read(key: String): String? = withContext(Dispatchers.IO) { prefs.getString(key, null) }

    override suspend fun write(key: String, value: String) = withContext(Dispatchers.IO) {
        check(prefs.edit().putString(key, value).commit()) { "本地保存失败，请稍后重试" }
    }
}
