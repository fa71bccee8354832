/*
 * Counts automatic tutorial displays in a text store and grants at most limit of them, one per
 * successful claim.
 */
package com.rennefen.recovery.core.preferences

import com.rennefen.recovery.core.platform.PrivateTextStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 教程的自动打开次数以独立的键保存，最多自动显示 limit 次。
 */
class TutorialExposureStore(
    private val store: PrivateTextStore,
    private val key: String = KEY,
    private val limit: Int = LIMIT,
) {
    /**
     * Serializes the read-then-write within this instance so two concurrent callers are not both
     * granted the same count.
     */
    private val mutex = Mutex()

    init {
        require(limit > 0)
    }

    suspend fun claimAutomaticDisplay(): Boolean = mutex.withLock {
        // A missing or unparsable value counts as zero and negatives clamp to zero; with limit 3,
        // a stored "2" returns true and writes "3".
        val shown = store.read(key)?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        if (shown >= limit) return@withLock false
        store.write(key, (shown + 1).toString())
        true
    }

    companion object {
        const val KEY = "harmony-directory-tutorial-shown.v1"
        const val LIMIT = 3
    }
}
